/*
 * Static helpers for a volume-control app, with no instances and no state beyond the constants,
 * the shared date format and the one-pixel scratch bitmap. They open Play Store and uninstall
 * screens, check accessibility, running-service, battery and storage-permission state, pick the
 * audio stream and its icon, draw volume bars and tinted icons, and keep a timestamped logbook
 * file under the cache directory. appendLogbook and exportSettings write files under the cache
 * directory that sendFeedbackEmail later attaches, together with a logcat dump and the device
 * report from buildDeviceInfo. Files written before the email is sent are what end up attached.
 */
package app.core;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import it.claudio.chimera.virtual.volume.R;
import it.claudio.chimera.volume.BCR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public class AppUtils {

    // Public Costants
    public static final boolean logEnabled = true;
    public static final boolean backupEnabled = true;
    public static final boolean debugEnabled = true;
    public static boolean vibrateEnabled = true;
    // API-level flags are computed once at class load from Build.VERSION.SDK_INT, so they reflect
    // the running device and never change during the process (hasApi22 is not final, so it can be
    // reassigned).
    public static final boolean hasApi16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static boolean hasApi22 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final boolean hasApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean debugFlag = debugEnabled;
    public static final boolean hasApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean hasApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean supportsFlag = true;

    // Produces a 14-digit sortable timestamp prefix for logbook lines; a fixed locale keeps the
    // digits and layout independent of the device default locale.
    public static final DateFormat logDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY);
    // A one-pixel target the volume-bar methods rebind their canvas to once drawing is done, so
    // the canvas stops pointing at the bitmap being returned.
    public static final Bitmap scratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    // Toggles the manifest state of the BCR receiver; the component state is stored by the system
    // and survives restarts, and DONT_KILL_APP keeps the calling process alive while the state
    // changes.
    public static void setBootReceiverEnabled(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        int flag = (enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        pm.setComponentEnabledSetting(new ComponentName(context, BCR.class), flag, PackageManager.DONT_KILL_APP);
    }

    // Looks up a fixed package name rather than context.getPackageName(); if the lookup throws,
    // the error is logged and 0 is returned.
    public static int getVersionCode(Context context) {
        int versioncode = 0;

        try {
            versioncode = context.getPackageManager().getPackageInfo("com.example.virtual.volume", 0).versionCode;
        } catch (Exception e) {
            Log.e("AppUtils", "getVersionCode error", e);
        }

        return versioncode;
    }

    // A null packageName falls back to the fixed default. The market: scheme is tried first, and
    // only if no activity resolves it is the web store URL used instead. If neither resolves,
    // startActivity throws ActivityNotFoundException.
    public static void openPlayStore(Context context, String packageName) {
        if (packageName == null) {
            packageName = "com.example.virtual.volume";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (supportsFlag) {
            // NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (supportsFlag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
        }
        context.startActivity(intent);
    }

    // Same market-then-web fallback as openPlayStore, but the target is a publisher search rather
    // than a single app page.
    public static void openDeveloperPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Publisher\""));
        if (supportsFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Publisher"));
            if (supportsFlag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
        }
        context.startActivity(intent);
    }

    // Only asks the system to show its uninstall screen for the package; the user still has to
    // confirm.
    public static void requestUninstall(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        context.startActivity(intent);
    }

    // Enabled accessibility ids have the form package/class. The method accepts either the fully
    // qualified form of className or the short ".Name" form of backYardServiceClassName; for
    // example, package a.b with back-yard name X is matched as "a.b/.X". The first id that matches
    // ends the loop with true. A null manager or an empty list gives false.
    public static boolean isAccessibilityServiceEnabled(Context context, String packageName, String className, String backYardServiceClassName, boolean logAS) {
        String service = packageName + "/" + className;
        String backYardService = packageName + "/." + backYardServiceClassName;
        // When logAS is set, both candidate ids and every enabled id seen are written to the
        // logbook, which helps compare the expected strings with what the system reports.
        if (logAS) {
            AppUtils.appendLogbook(context, "ASIS : " + service);
            AppUtils.appendLogbook(context, "ASISS: " + backYardService);
        }
        AccessibilityManager accessibilityService = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityService != null) {
            // Services of any feedback type are returned.
            List<AccessibilityServiceInfo> enabledServices = accessibilityService.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo enabledService : enabledServices) {
                String id = enabledService.getId();
                if (logAS) AppUtils.appendLogbook(context, "AS: " + id);
                if (backYardService.equals(id) || service.equals(id)) return true;
            }
        }
        return false;
    }

    // Builds the component from the fixed package name, not from the context, and matches a
    // running service only when both the class name and the package name are equal.
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ComponentName componentName = new ComponentName("com.example.virtual.volume", serviceClass.getName());
        final String packageName = componentName.getPackageName();
        final String className = componentName.getClassName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE as the limit asks for every running service the system is willing
            // to report.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName())) {
                    if (packageName.equals(service.service.getPackageName())) {
                        Log.i("AppUtils", packageName + "/" + className + " service running");
                        return true;
                    }
                }
            }
        }
        Log.i("AppUtils", packageName + "/" + className + " service is not running");
        return false;
    }

    // Builds up to four attachments, each added only if its step succeeded and getCacheUri
    // returned non-null: the existing logbook, a settings export, a logcat dump and the device
    // report. All generated files go into the cache "share" directory and are rewritten on each
    // call. The intent is started only if some app resolves it, so with no mail handler the method
    // does nothing.
    public static void sendFeedbackEmail(Activity activity, VolumeContext volumeContext, int requestCode) {
        ArrayList<Uri> attach = new ArrayList<>();

        String logFile = "logs" + File.separator + "ELog.txt";
        Uri uri = volumeContext.getCacheUri(logFile);
        if (uri != null) attach.add(uri);

        String settingsFile = "settings.vvs";
        // exportSettings creates the share directory and the settings file before its URI is
        // requested; if export fails, no settings attachment is added.
        if (exportSettings(volumeContext, "share", settingsFile)) {
            String shareFile = "share" + File.separator + settingsFile;
            Uri uri1 = volumeContext.getCacheUri(shareFile);
            if (uri1 != null) attach.add(uri1);
        }

        boolean log = true;
        try {
            File shareDir = new File(volumeContext.getCacheDir(), "share");
            String logCatFile = "";
            shareDir.mkdir();
            File logcatFile = new File(shareDir, "logcat.txt");
            // Deletion discards a dump left by an earlier call, so the new file holds only the
            // current log buffer.
            logcatFile.delete();//if exist
            logCatFile = logcatFile.getAbsolutePath();
            //store logcat to file: -d dumps the log and exits, -f writes it to the file
            Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", logCatFile});
            // waitFor blocks the calling thread until logcat exits, so the file is complete before
            // it is attached; an interrupted or failed exec skips the attachment.
            logcat.waitFor();
            logcat.destroy();
        } catch (Exception e1) {
            log = false;
            Log.i("AppUtils", "weiteLogCat error", e1);
        }
        if (log) {
            String shareLog = "share" + File.separator + "logcat.txt";
            Uri logUri = volumeContext.getCacheUri(shareLog);
            if (logUri != null) attach.add(logUri);
        }

        boolean info = true;
        FileOutputStream fos = null;
        try {
            File shareDir = new File(volumeContext.getCacheDir(), "share");
            shareDir.mkdir();
            File infoFile = new File(shareDir, "Info.txt");
            // The report is written fresh each time; any exception while opening or writing marks
            // it as absent, and the stream is still closed in finally.
            infoFile.delete();//if exist
            fos = new FileOutputStream(infoFile);
            String text = AppUtils.buildDeviceInfo(volumeContext);
            fos.write(text.getBytes());
        } catch (Exception e1) {
            info = false;
            Log.i("AppUtils", "writeInfo error", e1);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.i("AppUtils", "close error", e);
                }
            }
        }
        if (info) {
            String shareInfo = "share" + File.separator + "Info.txt";
            Uri infoUri = volumeContext.getCacheUri(shareInfo);
            if (infoUri != null) attach.add(infoUri);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String[] addresses = { "support@volume-app.example" };
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " (com.example.virtual.volume)");
        String emailText = "";
        emailText = activity.getString(R.string.email_body, emailText);
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        // The read-URI grant is added only when there are attachments, which lets the receiving
        // app open the cache URIs.
        if (attach.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attach);
            if (supportsFlag) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // startActivityForResult reports back to the caller under requestCode once the chooser or
        // mail app returns.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // Returns a newline-separated "label : value" report. It combines Build fields, package info
    // for the configured package, and the current values held by the VolumeSettings singleton,
    // read at the moment of the call.
    public static String buildDeviceInfo(Context context) {
        VolumeSettings volumeSettings = VolumeSettings.INSTANCE;

        String info = "";

        info += "Manufacturer : " + Build.MANUFACTURER + "\n";
        info += "Brand : " + Build.BRAND + "\n";
        info += "Device : " + Build.DEVICE + "\n";
        info += "Model : " + Build.MODEL + "\n";
        info += "SDK : " + Build.VERSION.SDK_INT + "\n";
        info += "Release : " + Build.VERSION.RELEASE + "\n";
        Date dat = new Date();
        // Build.TIME is in epoch milliseconds, so it is wrapped in a Date and formatted with the
        // default locale's date-time style.
        dat.setTime(Build.TIME);
        info += "Build Time : " + DateFormat.getDateTimeInstance().format(dat) + "\n";
        info += "Package : " + volumeSettings.packageName + "\n";
        // If the package lookup fails, only the two version lines are left out; the rest of the
        // report is still built.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(volumeSettings.packageName, 0);
            info += "Version Name : " + pi.versionName + "\n";
            info += "Version Code : " + pi.versionCode + "\n";
        } catch (Exception e) {
            Log.e("AppUtils", "getPackageInfo error", e);
        }
        info += "Accessibility Service : " + (volumeSettings.windowChangeServiceRunning ? "enabled" : "disabled") + "\n";
        info += "Log Tag : " + volumeSettings.readStringPref("log_tag", "") + "\n";

        info += "Density : " + volumeSettings.density + "\n";
        info += "Size Pixels Height : " + volumeSettings.buttonSize + "\n";
        info += "Size Pixels Width : " + volumeSettings.slimButtonSize + "\n";
        info += "Display Width Pixels : " + volumeSettings.screenWidth + "\n";
        info += "Display Height Pixels : " + volumeSettings.screenHeight + "\n";
        info += "Icon Pox X : " + volumeSettings.getX() + "\n";
        info += "Icon Pox Y : " + volumeSettings.getY() + "\n";
        info += "Sidebar Pox X : " + volumeSettings.sidebarX + "\n";
        info += "Sidebar Pox Y : " + volumeSettings.sidebarY + "\n";
        info += "Sidebar Height : " + volumeSettings.sidebarHeight + "\n";
        info += "Sidebar Width : " + volumeSettings.sidebarWidth + "\n";
        info += "Sidebar Margin : " + volumeSettings.sidebarOffset + "\n";
        info += "Backgroung Filled : " + volumeSettings.floatMenuHighlighted + "\n";
        info += "Width of floating menu : " + volumeSettings.floatMenuWidth + "\n";
        info += "Height of floating menu : " + volumeSettings.floatMenuHeight + "\n";
        info += "Position X of floating menu : " + volumeSettings.floatMenuX + "\n";
        info += "Position Y of floating menu : " + volumeSettings.floatMenuY + "\n";
        info += "Width of buttons menu : " + volumeSettings.touchedViewWidth + "\n";
        info += "Height of buttons menu : " + volumeSettings.touchedViewHeight + "\n";
        info += "Dealy Start movement : " + volumeSettings.delayStartingMovementMs + "\n";
        info += "Double click delay : " + volumeSettings.doubleClickDelayMs + "\n";
        info += "Volume GUI Auto Hide delay : " + volumeSettings.autoHideGuiDelayMs + "\n";
        info += "Hide Buttons duration : " + volumeSettings.hideButtonDurationMs + "\n";
        info += "Volume Limiter Checking rate : " + volumeSettings.volumeLimiterRateMs + "\n";
        info += "Volume Update delay : " + volumeSettings.mobileVolumeUpdateDelayMs + "\n";
        info += "Vibrate on limit :" + volumeSettings.volumeLimiterVibrateDelay + "\n";
        info += "Notification Vibrate on change volume : " + volumeSettings.notificationVibrateDelay + "\n";
        info += "Vibrate on start moving : " + volumeSettings.vibrateOnStartMovingDelay + "\n";
        info += "Vibrate on change volume : " + volumeSettings.vibrateOnChangeVolumeDelay + "\n";

        return info;
    }

    // Uses the system display metrics, so no Context is needed. The result is truncated, not
    // rounded: with density 2.75, 10 dp gives 27.5 and returns 27.
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    // Chooses which stream the volume control acts on. It falls back to STREAM_MUSIC for any mode
    // not listed, when volumeSettings is null, or when the matching option is off. In MODE_NORMAL
    // the notification stream also needs homeAppInFront to be set.
    public static int getVolumeStream(AudioManager audioManager, VolumeSettings volumeSettings) {
        int stream = AudioManager.STREAM_MUSIC;

        int mode = audioManager.getMode();
        if (mode == AudioManager.MODE_IN_CALL) {
            if ((volumeSettings != null) && volumeSettings.changeCallVolume) {
                stream = AudioManager.STREAM_VOICE_CALL;
            }
        } else if (mode == AudioManager.MODE_RINGTONE) {
            if ((volumeSettings != null) && volumeSettings.changeRingerVolume) {
                stream = AudioManager.STREAM_RING;
            }
        } else if (mode == AudioManager.MODE_NORMAL) {
            if ((volumeSettings != null) && volumeSettings.homeAppInFront && volumeSettings.changeNotificationVolume) {
                stream = AudioManager.STREAM_NOTIFICATION;
            }
        }
        return stream;
    }

    // Maps the stream chosen by getVolumeStream to a drawable; any other value, including
    // STREAM_MUSIC, gets the media icon.
    public static int getAudioIconResource(int stream) {
        if (AudioManager.STREAM_VOICE_CALL == stream) {
            return R.drawable.ic_audio_call;
        } else if (AudioManager.STREAM_RING == stream) {
            return R.drawable.ic_audio_ring;
        } else if (AudioManager.STREAM_NOTIFICATION == stream) {
            return R.drawable.ic_audio_notification;
        } else {
            return R.drawable.ic_audio_media;
        }
    }

    // True means the app is not exempt from battery optimization. Before API 23 the API does not
    // exist, so false is returned.
    public static boolean isBatteryOptimizationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            return !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName);
        }
        return false;
    }

    // Before API 23, permissions are granted at install time, so the check short-circuits to true.
    public static boolean hasStoragePermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras. The id
    // lets callers keep separate PendingIntents for the same service and action.
    public static PendingIntent createServicePendingIntent(Context context, int id, String action, Class<?> service) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(context, id, new Intent(context, service).setAction(action), flags);
    }

    // Draws a 100x1 strip split at the volume fraction, with ring color on the left and music
    // color on the right, both at the given alpha; the alpha of the input colors is ignored. The
    // integer division needs maxVolume to be non-zero. For example, volume 7 of 15 gives 700/15 =
    // 46, so columns 0 to 46 are ring color and 46 to 100 are music color.
    public static Bitmap createHorizontalVolumeBitmap(int volume, int maxVolume, int alpha, int ringColor, int musicColor) {
        int width = 100;
        int height = 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int cutWidth = width * volume / maxVolume;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        int ringRed = Color.red(ringColor);
        int ringGreen = Color.green(ringColor);
        int ringBlue = Color.blue(ringColor);
        paint.setColor(Color.argb(alpha, ringRed, ringGreen, ringBlue));
        canvas.drawRect(0, 0, cutWidth, height, paint);

        int musicRed = Color.red(musicColor);
        int musicGreen = Color.green(musicColor);
        int musicBlue = Color.blue(musicColor);
        paint.setColor(Color.argb(alpha, musicRed, musicGreen, musicBlue));
        canvas.drawRect(cutWidth, 0, width, height, paint);

        // Rebinding to the shared scratch bitmap leaves the returned bitmap unattached to any
        // canvas.
        canvas.setBitmap(scratchBitmap);
        return bitmap;
    }

    // Draws a 1x100 strip. cutHeight is measured from the top, so the filled ring part grows
    // upward with the volume. For example, 7 of 15 gives 100 - 46 = 54, so rows 0 to 54 are music
    // color and 54 to 100 are ring color. maxVolume must be non-zero.
    public static Bitmap createVerticalVolumeBitmap(int volume, int maxVolume, int alpha, int ringColor, int musicColor) {
        int width = 1;
        int height = 100;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int cutHeight = height - (height * volume / maxVolume);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // the upper part takes the music color, the lower part the ring color
        int musicRed = Color.red(musicColor);
        int musicGreen = Color.green(musicColor);
        int musicBlue = Color.blue(musicColor);
        paint.setColor(Color.argb(alpha, musicRed, musicGreen, musicBlue));
        canvas.drawRect(0, 0, width, cutHeight, paint);

        int ringRed = Color.red(ringColor);
        int ringGreen = Color.green(ringColor);
        int ringBlue = Color.blue(ringColor);
        paint.setColor(Color.argb(alpha, ringRed, ringGreen, ringBlue));
        canvas.drawRect(0, cutHeight, width, height, paint);

        canvas.setBitmap(scratchBitmap);
        return bitmap;
    }

    // Same as createTintedBitmap, but the tint comes from the "color" preference and the alpha
    // from the "transparency" preference, each falling back to its resource default when unset.
    public static Bitmap createTintedBitmapFromPrefs(Context context, int resourceId) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // If the resource cannot be decoded as a bitmap, decodeResource returns null and this line
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int defColor = context.getResources().getColor(R.color.p_bg_color_default_value);
        int defTransparency = context.getResources().getInteger(R.integer.p_transparency_default_value);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int color = sharedPreferences.getInt("color", defColor);
        int transparency = sharedPreferences.getInt("transparency", defTransparency);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // LightingColorFilter multiplies each source channel by the tint channel divided by 255,
        // with nothing added. For example, tint (255,128,0) turns a pixel (200,100,50) into about
        // (200,50,0). White areas take the exact tint.
        paint.setColorFilter(new LightingColorFilter(Color.rgb(red, green, blue), 0));
        paint.setAlpha(transparency);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    // Copies the decoded resource into a new ARGB_8888 bitmap of the same size, multiplied by the
    // tint's RGB; the paint alpha (0 to 255) scales the whole result. The tint's own alpha is
    // dropped because the filter color is rebuilt with Color.rgb.
    public static Bitmap createTintedBitmap(Context context, int resourceId, int color, int alpha) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        paint.setColorFilter(new LightingColorFilter(Color.rgb(red, green, blue), 0));
        paint.setAlpha(alpha);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    // Walks every entry in the default shared preferences and calls onFinish on the context once
    // per entry; with no stored preferences it is never called.
    public static void reportPreferences(VolumeContext context) {
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            context.onFinish();
        }
    }

    // Creates the logs directory on each call (mkdir just returns false if it exists). Returns the
    // logbook path whether or not the file exists yet.
    public static File getLogbookFile(Context context) {
        File logDir = new File(context.getCacheDir(), "logs");
        logDir.mkdir();
        return new File(logDir, "ELog.txt");
    }

    // Ensures a trailing newline, prefixes the 14-digit timestamp and a space, and appends the
    // text to the logbook. Returns false if opening or writing fails; the stream is closed in
    // finally either way.
    public static boolean appendLogbook(Context context, String text) {
        if (!text.endsWith("\n")) text += "\n";
        text = logDateFormat.format(new Date()) + " " + text;
        FileOutputStream fos = null;
        boolean result = true;
        try {
            File logFile = getLogbookFile(context);
            // The true flag opens in append mode, so earlier entries are kept and the file keeps
            // growing across calls.
            fos = new FileOutputStream(logFile, true);
            fos.write(text.getBytes());
        } catch (Exception e) {
            result = false;
            Log.i("AppUtils", "addLogbook error", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.i("AppUtils", "close error", e);
                }
            }
        }
        return result;
    }

    // Writes the title followed by the three numbers separated by spaces; for example, "resize",
    // 100, 200, 50 gives "resize 100 200 50".
    public static boolean appendLogbookValues(Context context, String title, int w1, int w2, int h) {
        String text = title + " " + w1 + " " + w2 + " " + h;
        return appendLogbook(context, text);
    }

    // throwable.toString() adds the exception class name and, if present, its message after the
    // title.
    public static boolean appendLogbookError(Context context, String title, Throwable throwable) {
        String text = title + " " + throwable.toString();
        return appendLogbook(context, text);
    }

    // Returns the logbook lines without their terminators, in file order. A missing file gives an
    // empty vector; a read error keeps the lines read so far.
    public static Vector<String> readLogbook(Context context) {
        Vector<String> lines = new Vector<>();
        File logFile = getLogbookFile(context);
        if (logFile.exists()) {
            FileInputStream fin = null;
            InputStreamReader isr = null;
            String currentLine;
            try {
                fin = new FileInputStream(logFile);
                isr = new InputStreamReader(fin);
                BufferedReader reader = new BufferedReader(isr);
                while ((currentLine = reader.readLine()) != null) {
                    lines.add(currentLine);
                }
            } catch (Exception e) {
                Log.i("AppUtils", "getLogbook error", e);
            } finally {
                // The reader is closed before the raw stream; closing the reader already closes
                // the stream, and the second close has no further effect.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return lines;
    }

    // Creates the same cache "logs" directory that getLogbookFile uses.
    public static void createLogsDirectory(Context context) {
        File logDir = new File(context.getCacheDir(), "logs");
        logDir.mkdir();
    }

    // Writes one "key: value" line per default shared preference into the cache subdirectory,
    // replacing any earlier file. Returns false on any exception. With no preferences, the result
    // is an empty file and true.
    public static boolean exportSettings(Context context, String directory, String fileName) {
        FileOutputStream fos = null;
        boolean result = true;
        try {
            File shareDir = new File(context.getCacheDir(), directory);
            shareDir.mkdir();
            File settingsFile = new File(shareDir, fileName);
            settingsFile.delete();//if exist
            fos = new FileOutputStream(settingsFile);
            for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
                String text = entry.getKey() + ": " + entry.getValue() + "\n";
                fos.write(text.getBytes());
            }
        } catch (Exception e) {
            result = false;
            Log.i("AppUtils", "writeSetings error", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.i("AppUtils", "close error", e);
                }
            }
        }
        return result;
    }
}
