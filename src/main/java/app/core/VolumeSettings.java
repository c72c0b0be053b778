/*
 * A single shared settings holder whose public fields mirror the app's stored preferences. init
 * runs once per process: it fills every field from resource defaults, then overlays saved values
 * from the default SharedPreferences, records the installed home-screen packages and checks the
 * window-change accessibility service. loadSettings must follow loadDisplayDefaults, because each
 * read passes the current field as its fallback and the size math needs the screen metrics.
 * Several loaded flags are forced off unless the EULA is accepted or the app is licensed.
 * saveSettings writes the fields back under the same keys, and the static helpers read a few keys
 * straight from a Context without needing init.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import it.claudio.chimera.virtual.volume.R;
import it.claudio.chimera.volume.WindowChangeDetectingService;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Callers reach the shared object through INSTANCE and read or write its public fields directly,
 * so a field holds whatever the last loadSettings, setter or caller left in it.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class VolumeSettings {

    /**
     * Built eagerly when the class loads, but every field stays at its Java default until init is
     * given a context.
     */
    public static final VolumeSettings INSTANCE = new VolumeSettings();

    /**
     * init sets this to false on each first initialization; nothing else in this class changes it.
     */
    public boolean paused;
    /**
     * Screen width and height are raw pixels from the display metrics, and density is the
     * dp-to-pixel factor used when sizing buttons.
     */
    public int screenWidth;
    public int screenHeight;
    public float density;
    /**
     * Starts at 0 in loadDisplayDefaults and is then replaced by the saved current_volume key;
     * saveSettings never writes that key.
     */
    public int currentVolume;
    public boolean changeRingerVolume;
    public boolean changeCallVolume;
    public boolean changeNotificationVolume;
    public boolean volumeLimiter;
    public int volumeLimit;
    /**
     * Raw slider value; volumeLimiterRateMs below is derived from it in loadSettings.
     */
    public int volumeLimiterRate;
    public int volumeLimiterRateMs;
    public boolean volumeLimiterVibrate;
    public int volumeLimiterVibrateDuration;
    /**
     * Derived as the vibrate duration plus 5, never read from preferences.
     */
    public int volumeLimiterVibrateDelay;
    public boolean volumeLimiterShowMessage;
    public boolean showButtons;
    public boolean bgOnly;
    /**
     * Raw size slider; buttonSize and slimButtonSize are the pixel values derived from it and
     * density.
     */
    public int size;
    public int buttonSize;
    public int slimButtonSize;
    public boolean doubleSize;
    public boolean muteButton;
    public boolean twoButtons;
    public boolean onlyMuteButton;
    public boolean freeMoveButtons;
    public boolean nativeGui;
    public boolean slimButtons;
    public boolean autoHideGui;
    /**
     * Raw slider; autoHideGuiDelayMs is the derived delay in whole seconds expressed as
     * milliseconds.
     */
    public int autoHideGuiDelay;
    public int autoHideGuiDelayMs;
    public int volumeGuiBgColor;
    public int volumeGuiBgbColor;
    public int volumeGuiMoveDelay;
    public boolean showMyGuiOvc;
    public boolean eulaAccepted;
    public boolean licensed;
    public boolean showNotification;
    public boolean notificationMinPriority;
    public boolean showNotificationIcons;
    public boolean showNotificationIconEmpty;
    public boolean showNotificationTop;
    public boolean showButtonsNotification;
    public boolean showVolumeTypeNotification;
    public boolean showBarNotification;
    /**
     * Persisted as a string and parsed back to an int, unlike most int settings here.
     */
    public int notificationLevelPos;
    public boolean showVolumeInPercentage;
    public boolean notificationVibrate;
    public int notificationVibrateDuration;
    public int notificationVibrateDelay;
    public boolean notificationEColor;
    public int notificationColor;
    public int notificationColor1;
    public int transparency;
    public int color;
    public boolean bgeColor;
    public int bgColor;
    public int notificationTransparency;
    public int notificationBgColor;
    public int twoButtonsRepeatRate;
    public boolean doubleClickMute;
    public int doubleClickSpeed;
    /**
     * Raw value; mobileVolumeUpdateDelayMs is ten times it.
     */
    public int mobileVolumeUpdateDelay;
    public int mobileVolumeUpdateDelayMs;
    public boolean showGuiOnVolumeChanges;
    public boolean vibrateOnStartMoving;
    public int vibrateOnStartMovingDuration;
    public int vibrateOnStartMovingDelay;
    public boolean vibrateOnChangeVolume;
    public int vibrateOnChangeVolumeDuration;
    public int vibrateOnChangeVolumeDelay;
    public boolean autoShowVolumeIcon;
    public boolean notifyAllWindowsChange;
    public boolean appListIsWhitelist;
    public boolean lockPosition;
    /**
     * Raw slider; delayStartingMovementMs is the millisecond threshold derived from it.
     */
    public int delayStartingMovement;
    public boolean anchorSideX;
    public boolean anchorSideY;
    /**
     * Tab-separated package list as stored; appWhitelistList holds the same entries split apart by
     * loadAppWhitelist.
     */
    public String appWhitelist;
    public Vector<String> appWhitelistList;
    public boolean floatingMenu;
    /**
     * Raw slider; hideButtonDurationMs adds a fixed 30 s base to it.
     */
    public int hideButtonDuration;
    public int hideButtonDurationMs;
    public boolean showAllWindowsChange;
    public boolean eventsLogbook;
    public boolean eventsLogbookDob;
    public boolean preferenceListener;
    public boolean showSidebar;
    public boolean sidebarAlwaysChange;
    /**
     * Raw sidebar sliders; computeSidebarSize and computeSidebarPosition turn them into
     * sidebarWidth, sidebarHeight, sidebarOffset, sidebarX and sidebarY.
     */
    public int sidebarSizeW;
    public int sidebarSizeH;
    public int sidebarPositionH;
    public int sidebarMargin;
    /**
     * Side selector: 0 and 1 place the bar on a vertical edge, 2 and any higher value on a
     * horizontal edge.
     */
    public int sidebarPosition;
    public boolean sidebarEColor;
    public int sidebarTransparency;
    public int sidebarColor;
    public int sidebarBgColor;
    public boolean wearEnabled;
    public boolean wearEColor;
    public int wearColor;
    public int wearBgColor;

    /**
     * Context that every preference read and write in this class uses; it stays null until init
     * succeeds, so those methods need init to run first.
     */
    public VolumeContext service;

    public String packageName;
    public int delayStartingMovementMs;
    /**
     * Oval filled with the background color at the chosen alpha, rebuilt on every loadSettings.
     */
    public ShapeDrawable bubbleDrawable;
    public int volumeGuiMoveDelayMs;
    public int doubleClickDelayMs;
    public int sidebarHeight;
    public int sidebarWidth;
    public int sidebarOffset;

    /**
     * Not assigned anywhere in this class; holders for values other code sets.
     */
    public int touchedViewWidth, touchedViewHeight;
    /**
     * Result of the accessibility check made in startWindowChangeService.
     */
    public boolean windowChangeServiceRunning;

    public int floatMenuWidth;
    public int floatMenuHeight;

    public int sidebarX; //sidebar x position
    public int sidebarY; //sidebar y position

    /**
     * Packages that answer the home-screen intent; init starts it empty and replaces it only when
     * the query finds at least one.
     */
    public Vector<String> homeApps;
    public boolean homeAppInFront;

    /**
     * Guards init so that the loading and the service check happen once.
     */
    public boolean initialized = false;
    public boolean volumeChanged;
    // Set while a dragged button is over the floating menu.
    public boolean floatMenuHighlighted;
    // Full-size button images; no option sets it in this version.
    public boolean fullButtonImages;

    /**
     * Not assigned in this class.
     */
    public int currentStream;

    public int floatMenuX;

    public int floatMenuY;

    /**
     * The w-prefixed fields are written by saveSettings under w_ keys; loadSettings does not read
     * those keys.
     */
    public boolean wShowButtons;
    public boolean wShowBar;
    public boolean wShowVolumeType;
    public int wLevelPos;
    public boolean wEColor;
    public int wColor;
    public int wColor1;
    public int wTransparency;
    public int wBgColor;
    public boolean wVibrateOnChangeVolume;
    public int wVibrateOnChangeVolumeDuration;

    public final VolumeSettings init(VolumeContext volumeContext) {
        // A second call returns at once, even with a different context, so the first context stays
        // in service.
        if (initialized) return this;
        // On an SDK level above 255 init returns without setting service or initialized, leaving
        // every field at its Java default.
        if (isInvalidSdk())
            return this;

        this.service = volumeContext;
        // Uses the static reader because the eventsLogbook field is not loaded yet at this point.
        if (isEventsLogbookEnabled(service))
            AppUtils.appendLogbook(service, "P init");
        packageName = service.getPackageName();
        paused = false;
        homeApps = new Vector<>();
        homeAppInFront = false;
        //load layout defaults
        loadDisplayDefaults();
        //load saved settings
        loadSettings();

        // The two loads above run in that order because loadSettings passes each field as the
        // fallback for its key and sizes buttons and the sidebar from the metrics
        // loadDisplayDefaults just read.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        int spv = prefs.getInt("spv", 0);
        // Keeps the last two decimal digits of the version code, so code 1234 stores 34; the key
        // is rewritten only when the stored value differs.
        int versionDigits = AppUtils.getVersionCode(service) % 100;
        if (versionDigits != spv)
            prefs.edit().putInt("spv", versionDigits).commit();

        //query the installed home apps
        {
            // An ACTION_MAIN intent with CATEGORY_HOME matches launcher activities, so the query
            // lists the installed home screens.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> rl = service.getPackageManager().queryIntentActivities(intent, 0);
            // On a null or empty result homeApps stays the empty vector created earlier in init.
            if ((rl != null) && (rl.size() > 0)) {
                Vector<String> cHomeApps = new Vector<>();
                for (ResolveInfo ri : rl) {
                    // A package with several home activities is added once for each of them, since
                    // the vector does not drop repeats.
                    cHomeApps.add(ri.activityInfo.packageName);
                }
                homeApps = cHomeApps;
                homeAppInFront = false;
            }
        }

        // Marked done before the service check and device info build, so an exception from those
        // two calls does not make a later init repeat the loading.
        initialized = true;
        startWindowChangeService();
        AppUtils.buildDeviceInfo(service);
        return this;
    }

    public final void loadSettings() {
        // Read before any flag that depends on it, because showButtons and showSidebar are gated
        // on the license.
        licensed = LicenseChecker.isLicensed(service);


        // Falls back to false rather than to a field default, so a fresh install reads as not
        // accepted and every flag gated on the EULA comes out false.
        eulaAccepted = readBoolPref("eula_accepted", false);
        //loading saved volume
        currentVolume = readIntPref("current_volume", currentVolume);
        changeNotificationVolume = readBoolPref("cnvol", changeNotificationVolume);
        changeRingerVolume = readBoolPref("crvor", changeRingerVolume);
        changeCallVolume = readBoolPref("ccvoc", changeCallVolume);


        // Without the EULA the limiter is false and, through short-circuit evaluation, its key is
        // not even read.
        volumeLimiter = eulaAccepted && readBoolPref("volume_limiter", volumeLimiter);
        volumeLimit = readIntPref("volume_limit", volumeLimit);
        volumeLimiterRate = readIntPref("volume_limiter_rate", volumeLimiterRate);
        volumeLimiterVibrate = readBoolPref("volume_limiter_vol", volumeLimiterVibrate);
        volumeLimiterVibrateDuration = readIntPref("volume_limiter_volm", volumeLimiterVibrateDuration);
        volumeLimiterShowMessage = readBoolPref("volume_limiter_smol", volumeLimiterShowMessage);


        //loading the show button status
        showButtons = eulaAccepted && licensed && readBoolPref("show_buttons", showButtons);
        // Each read below passes the current field as its fallback, so a missing key keeps the
        // resource default loaded earlier.
        transparency = readIntPref("transparency", transparency);
        color = readIntPref("color", color);
        bgeColor = readBoolPref("bge_color", bgeColor);
        bgColor = readIntPref("bg_color", bgColor);
        bgOnly = readBoolPref("bg_only", bgOnly);
        size = readIntPref("size", size);
        doubleSize = readBoolPref("double_size", doubleSize);
        twoButtons = readBoolPref("two_buttons", twoButtons);
        // These three flags depend on one another: the mute button needs two buttons, the lone
        // mute button needs one button, and free moving needs two buttons. Because onlyMuteButton
        // is always false when twoButtons is true, free moving in effect depends only on
        // twoButtons.
        muteButton = twoButtons && readBoolPref("mute_button", muteButton);
        onlyMuteButton = !twoButtons && readBoolPref("only_mute_button", onlyMuteButton);
        freeMoveButtons = twoButtons && !onlyMuteButton && readBoolPref("free_move_buttons", freeMoveButtons);
        slimButtons = readBoolPref("slim_buttons", slimButtons);
        nativeGui = readBoolPref("native_gui", nativeGui);
        autoHideGui = readBoolPref("auto_hide_gui", autoHideGui);
        autoHideGuiDelay = readIntPref("auto_hide_gui_delay", autoHideGuiDelay);
        volumeGuiBgColor = readIntPref("volume_gui_bg_color", volumeGuiBgColor);
        volumeGuiBgbColor = readIntPref("volume_gui_bgb_color", volumeGuiBgbColor);
        volumeGuiMoveDelay = readIntPref("v_gui_move_delay", volumeGuiMoveDelay);
        showMyGuiOvc = readBoolPref("show_my_gui_ovc", showMyGuiOvc);

        /* notification preferences */
        showNotification = eulaAccepted && (AppUtils.hasApi26 || readBoolPref("show_notification", showNotification));
        // showNotification just above is always true on API 26 and later once the EULA is
        // accepted, whatever the stored key says.
        notificationMinPriority = readBoolPref("notification_min_priority", notificationMinPriority);
        showNotificationIcons = readBoolPref("show_notification_icons", showNotificationIcons);
        showNotificationIconEmpty = readBoolPref("show_notification_icon_empty", showNotificationIconEmpty);
        // These three notification options only take a stored value when AppUtils.logEnabled is
        // set; otherwise they are forced false.
        showNotificationTop = AppUtils.logEnabled && readBoolPref("show_notification_top", showNotificationTop);
        showButtonsNotification = AppUtils.logEnabled && readBoolPref("show_buttons_notification", showButtonsNotification);
        showVolumeTypeNotification = readBoolPref("show_volume_type_notification", showVolumeTypeNotification);
        showBarNotification = AppUtils.logEnabled && readBoolPref("show_bar_notification", showBarNotification);
        try {
            // Read as a string to match how saveSettings writes it; a value that does not parse,
            // such as an empty string, is reported and notificationLevelPos keeps its earlier
            // value.
            notificationLevelPos = Integer.parseInt(readStringPref("n_level_pos", Integer.toString(notificationLevelPos)).trim());
        } catch (Throwable t) {
            service.reportError("Error reading int shared preferences n_level_pos", t);
            Log.e("P", "Error reading shared preferences n_level_pos", t);
        }
        showVolumeInPercentage = readBoolPref("show_volume_in_percentage", showVolumeInPercentage);
        notificationEColor = readBoolPref("e_n_color", notificationEColor);
        notificationVibrate = readBoolPref("n_vibrate_ocv", notificationVibrate);
        notificationVibrateDuration = readIntPref("n_vibrate_ocvm", notificationVibrateDuration);
        notificationTransparency = readIntPref("n_transparency", notificationTransparency);
        notificationColor = readIntPref("n_color", notificationColor);
        notificationColor1 = readIntPref("n_color1", notificationColor1);
        notificationBgColor = readIntPref("n_bg_color", notificationBgColor);

        this.twoButtonsRepeatRate = readIntPref("rate", this.twoButtonsRepeatRate);
        // Double-click mute is forced off when a separate mute button is shown beside the two
        // buttons.
        doubleClickMute = (!twoButtons || !muteButton) && readBoolPref("double_click", doubleClickMute);
        doubleClickSpeed = readIntPref("speed", doubleClickSpeed);
        mobileVolumeUpdateDelay = readIntPref("mobile_volume_update_delay", mobileVolumeUpdateDelay);

        /* extra preferences */
        showGuiOnVolumeChanges = readBoolPref("show_gui", showGuiOnVolumeChanges);

        vibrateOnStartMoving = readBoolPref("vibrate_osm", vibrateOnStartMoving);
        vibrateOnStartMovingDuration = readIntPref("vibrate_osmm", vibrateOnStartMovingDuration);

        vibrateOnChangeVolume = readBoolPref("vibrate_ocv", vibrateOnChangeVolume);
        vibrateOnChangeVolumeDuration = readIntPref("vibrate_ocvm", vibrateOnChangeVolumeDuration);

        // The key names differ from the fields: whitelist feeds autoShowVolumeIcon and
        // is_whitelist feeds appListIsWhitelist, and saveSettings uses the same pairing.
        autoShowVolumeIcon = readBoolPref("whitelist", autoShowVolumeIcon);
        notifyAllWindowsChange = readBoolPref("notify_all_windows_change", notifyAllWindowsChange);
        appListIsWhitelist = readBoolPref("is_whitelist", appListIsWhitelist);

        /* change position/gui preferences */
        lockPosition = readBoolPref("postion", lockPosition);
        delayStartingMovement = readIntPref("delay", delayStartingMovement);
        anchorSideX = readBoolPref("side", anchorSideX);
        anchorSideY = readBoolPref("sideY", anchorSideY);

        // Replaces both appWhitelist and appWhitelistList from the app_whitelist key.
        loadAppWhitelist();

        /* technical preferences */
        floatingMenu = readBoolPref("floating_menu", floatingMenu);
        hideButtonDuration = readIntPref("hide_button_duration", hideButtonDuration);
        showAllWindowsChange = readBoolPref("show_all_windows_change", showAllWindowsChange);
        eventsLogbook = readBoolPref("e_events_logbook", eventsLogbook);
        eventsLogbookDob = readBoolPref("e_events_logbook_dob", eventsLogbookDob);
        preferenceListener = readBoolPref("preference_listener", preferenceListener);

        // Like showButtons, the sidebar needs both the EULA and the license before its key is
        // read.
        showSidebar = eulaAccepted && licensed && readBoolPref("show_sidebar", showSidebar);
        sidebarAlwaysChange = readBoolPref("sb_always_change", sidebarAlwaysChange);

        sidebarSizeW = readIntPref("sb_size_w", sidebarSizeW);
        sidebarSizeH = readIntPref("sb_size_h", sidebarSizeH);
        sidebarPositionH = readIntPref("sb_position_h", sidebarPositionH);
        sidebarMargin = readIntPref("sb_margin", sidebarMargin);
        try {
            // Stored as a string like n_level_pos; a value that does not parse leaves the previous
            // sidebarPosition, and computeSidebarSize and computeSidebarPosition below then use
            // that value.
            sidebarPosition = Integer.parseInt(readStringPref("sb_position", Integer.toString(sidebarPosition)).trim());
        } catch (Throwable t) {
            service.reportError("Error reading int shared preferences sb_position", t);
            Log.e("P", "Error reading shared preferences sb_position", t);
        }
        sidebarEColor = readBoolPref("e_sb_color", sidebarEColor);
        sidebarTransparency = readIntPref("sb_transparency", sidebarTransparency);
        sidebarColor = readIntPref("sb_color", sidebarColor);
        sidebarBgColor = readIntPref("sb_bg_color", sidebarBgColor);

        // Wear support only takes its stored value when AppUtils.debugFlag is set.
        wearEnabled = AppUtils.debugFlag && readBoolPref("e_wear", wearEnabled);
        wearEColor = readBoolPref("e_wr_color", wearEColor);
        wearColor = readIntPref("wr_color", wearColor);
        wearBgColor = readIntPref("wr_bg_color", wearBgColor);

        //	loading button size for sound icon
        buttonSize = (int) (48 * (0.7f + size * 0.005f) * density);
        // buttonSize above is 48 dp scaled by 0.7 + size × 0.005: size 50 at density 2.0 gives 48
        // × 0.95 × 2 = 91 pixels, and doubleSize doubles that to 182.
        if (doubleSize)
            buttonSize += buttonSize;

        // Slim buttons apply only in two-button mode, where 91 becomes 30 through integer
        // division; otherwise the full size is kept.
        slimButtonSize = (slimButtons && twoButtons) ? (buttonSize / 3) : buttonSize;

        // Size must come before position, because the position math uses sidebarWidth,
        // sidebarHeight and sidebarOffset.
        computeSidebarSize();
        computeSidebarPosition();

        bubbleDrawable = new ShapeDrawable(new OvalShape());
        // Keeps the RGB of bgColor but uses transparency as the alpha channel.
        int color = Color.argb(transparency, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        bubbleDrawable.getPaint().setColor(color);
        // Fixed pixel bounds of 300 by 50, not scaled by density.
        bubbleDrawable.setBounds(10, 10, 310, 60);

        //calculate the delay before starting the movement
        delayStartingMovementMs = 50 + (int) (delayStartingMovement * 9.5f);
        //calculate delay for gui moving
        volumeGuiMoveDelayMs = 50 + (int) (volumeGuiMoveDelay * 9.5f);

        // Scales the movement threshold by double-click speed: the factor is 0.5 at speed 100 and
        // 3.0 at speed 0. With delayStartingMovementMs 145 and speed 60 the factor is 1.5, so the
        // result is 217.
        doubleClickDelayMs = (int) (delayStartingMovementMs * (0.5f + (100 - doubleClickSpeed) * 0.025f));

        // The integer division happens before the multiplication by 1000, so the delay moves in
        // whole seconds: 50 gives 450 / 100 = 4, that is 5000 ms, and any value up to 11 gives
        // 1000 ms.
        autoHideGuiDelayMs = 1000 + autoHideGuiDelay * 9 / 100 * 1000;
        // The scaled value is truncated to whole seconds before being added to the 30 s base: 50
        // gives 45, that is 75000 ms.
        hideButtonDurationMs = 30000 + (int) (hideButtonDuration * 0.9f) * 1000;
        // A 1003 ms base plus a small scaled part: rate 100 adds 27, giving 1030 ms.
        volumeLimiterRateMs = 1000 + 3 + (int) (volumeLimiterRate * 0.27f);
        // A value of 20 gives 200 ms.
        mobileVolumeUpdateDelayMs = mobileVolumeUpdateDelay * 10;
        // Each vibrate delay is its duration plus 5, so a 40 duration gives a 45 delay.
        volumeLimiterVibrateDelay = 5 + volumeLimiterVibrateDuration;
        notificationVibrateDelay = 5 + notificationVibrateDuration;
        vibrateOnStartMovingDelay = 5 + vibrateOnStartMovingDuration;
        vibrateOnChangeVolumeDelay = 5 + vibrateOnChangeVolumeDuration;
        // Reads app_whitelist again at the end, so both whitelist fields come from the key as it
        // is after all the reads above.
        loadAppWhitelist();
    }

    /**
     * Reads the key directly so it works before init; the fallback here is true, while the
     * eventsLogbook field falls back to a resource value.
     */
    public static boolean isEventsLogbookEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean("e_events_logbook", true);
    }

    /**
     * Missing key means enabled.
     */
    public static boolean isStartOnBootEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("p_sob", true);
    }

    /**
     * True means the service should run (startIfEnabled starts it then): the EULA is accepted,
     * p_sob is on and at least one of the four main features is on. A null context also gives
     * true.
     */
    public static boolean isServiceNeeded(Context context) {
        if (context == null)
            return true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each of the four feature keys falls back to its resource default, so an unset key counts
        // as on when that default is true. Unlike loadSettings, this check ignores the license.
        return !(!prefs.getBoolean("eula_accepted", false) ||
                (!prefs.getBoolean("p_sob", true)) ||
                (!prefs.getBoolean("show_buttons", context.getResources().getBoolean(R.bool.p_show_buttons_default_value)) &&
                        !prefs.getBoolean("show_notification", context.getResources().getBoolean(R.bool.p_show_notification_default_value)) &&
                        !prefs.getBoolean("show_sidebar", context.getResources().getBoolean(R.bool.p_show_sidebar_default_value)) &&
                        !prefs.getBoolean("volume_limiter", context.getResources().getBoolean(R.bool.p_volume_limiter_default_value))));
    }

    /**
     * When this returns true, init leaves the singleton uninitialized.
     */
    public static boolean isInvalidSdk() {
        return Build.VERSION.SDK_INT > 0xFF;
    }

    /**
     * getInt throws when the key holds another type; the error is then reported and logged, the
     * key is overwritten with defaultValue so later reads succeed, and defaultValue is returned.
     */
    public int readIntPref(String pref, int defaultValue) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
        try {
            return p.getInt(pref, defaultValue);
        } catch (Throwable t) {
            service.reportError("Error reading int shared preferences " + pref, t);
            Log.e("P", "Error reading shared preferences " + pref, t);
        }
        p.edit().putInt(pref, defaultValue).commit();
        return defaultValue;
    }

    /**
     * Same recovery as readIntPref: a key of the wrong type is reported, replaced with
     * defaultValue and then returned as defaultValue.
     */
    public String readStringPref(String pref, String defaultValue) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
        try {
            return p.getString(pref, defaultValue);
        } catch (Throwable t) {
            service.reportError("Error reading string shared preferences " + pref, t);
            Log.e("P", "Error reading shared preferences " + pref, t);
        }
        p.edit().putString(pref, defaultValue).commit();
        return defaultValue;
    }

    /**
     * All twelve coordinates go into one synchronous commit; getX, getY and the other getters read
     * back the x, y, xm, ym, xd and yd keys.
     */
    public final void savePosition(int x, int y, int xm, int ym, int xd, int yd, int ox, int oy, int oxm, int oym, int oxd, int oyd) {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putInt("x", x)
                .putInt("y", y)
                .putInt("xm", xm)
                .putInt("ym", ym)
                .putInt("xd", xd)
                .putInt("yd", yd)
                .putInt("ox", ox)
                .putInt("oy", oy)
                .putInt("oxm", oxm)
                .putInt("oym", oym)
                .putInt("oxd", oxd)
                .putInt("oyd", oyd)
                .commit();
    }

    /**
     * Persists first and then updates the field; unlike loadSettings, this does not check the EULA
     * or the license.
     */
    public void setShowButtons(boolean show) {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putBoolean("show_buttons", show)
                .commit();
        showButtons = show;

    }

    /**
     * Re-queries the checker on each call and refreshes the cached field as a side effect.
     */
    public boolean isLicensed() {
        licensed = LicenseChecker.isLicensed(service);

        return licensed;
    }

    /**
     * Same recovery as readIntPref for boolean keys.
     */
    public boolean readBoolPref(String pref, boolean defaultValue) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
        try {
            return p.getBoolean(pref, defaultValue);
        } catch (Throwable t) {
            service.reportError("Error reading boolean shared preferences " + pref, t);
            Log.e("P", "Error reading shared preferences " + pref, t);
        }
        p.edit().putBoolean(pref, defaultValue).commit();
        return defaultValue;
    }

    public void startWindowChangeService() {
        String serviceName = WindowChangeDetectingService.class.getCanonicalName();
        // Passes both the canonical and the simple class name; the boolean result is only cached
        // here and is not re-checked later.
        windowChangeServiceRunning = AppUtils.isAccessibilityServiceEnabled(service, packageName, serviceName, "WindowChangeDetectingService", eventsLogbook);
    }

    /**
     * Writes the key only; the matching field keeps its value until the next loadSettings.
     */
    public void writeBoolPref(String pref, boolean value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(service);
        p.edit().putBoolean(pref, value).commit();
    }

    /**
     * With no saved position the button sits at the left edge.
     */
    public final int getX() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("x", 0);
    }

    public final int getXDown() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("xd", 0);
    }

    public final int getXMove() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("xm", 0);
    }

    /**
     * The fallback is computed from screenHeight at call time, so it is mid-screen only after
     * loadDisplayDefaults has run.
     */
    public final int getY() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("y", screenHeight / 2);
    }

    /**
     * Fallback stacks the down button under the move button and under the mute button if one is
     * shown: a 1920 screen with buttonSize 91 and muteButton gives 960 + 91 + 91 = 1142.
     */
    public final int getYDown() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("yd", (screenHeight / 2) + buttonSize +
                        (muteButton ? buttonSize : 0));
    }

    /**
     * Fallback is one button below mid-screen: 960 + 91 = 1051 on a 1920 screen.
     */
    public final int getYMove() {
        return PreferenceManager.getDefaultSharedPreferences(service)
                .getInt("ym", (screenHeight / 2) + buttonSize);
    }

    /**
     * Resets every loaded setting to its resource default and reads the screen metrics; init calls
     * it before loadSettings, so keys that are absent from preferences keep these values.
     */
    public final void loadDisplayDefaults() {

        Resources res = service.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;

        currentVolume = 0;
        changeRingerVolume = res.getBoolean(R.bool.p_crvor_default_value);
        changeCallVolume = res.getBoolean(R.bool.p_ccvoc_default_value);
        changeNotificationVolume = res.getBoolean(R.bool.p_cnvol_default_value);
        volumeLimiter = res.getBoolean(R.bool.p_volume_limiter_default_value);
        volumeLimit = res.getInteger(R.integer.p_volume_limit_default_value);
        volumeLimiterRate = res.getInteger(R.integer.p_volume_limiter_checking_rate_default_value);
        volumeLimiterVibrate = res.getBoolean(R.bool.p_volume_limiter_vibrate_on_limit_default_value);
        volumeLimiterVibrateDuration = res.getInteger(R.integer.p_volume_limiter_vibrate_on_limit_duration_default_value);
        volumeLimiterShowMessage = res.getBoolean(R.bool.p_volume_limiter_show_message_on_limit_default_value);

        showButtons = res.getBoolean(R.bool.p_show_buttons_default_value);
        transparency = res.getInteger(R.integer.p_transparency_default_value);
        color = res.getColor(R.color.p_color_default_value);
        bgeColor = res.getBoolean(R.bool.p_bge_color_default_value);
        bgColor = res.getColor(R.color.p_bg_color_default_value);
        size = res.getInteger(R.integer.p_size_default_value);
        doubleSize = res.getBoolean(R.bool.p_double_size_default_value);
        twoButtons = res.getBoolean(R.bool.p_two_buttons_default_value);
        muteButton = res.getBoolean(R.bool.p_mute_button_default_value);
        freeMoveButtons = res.getBoolean(R.bool.p_free_move_buttons_default_value);
        onlyMuteButton = res.getBoolean(R.bool.p_only_mute_button_default_value);
        slimButtons = res.getBoolean(R.bool.p_slim_buttons_default_value);
        nativeGui = res.getBoolean(R.bool.p_native_gui_default_value);
        autoHideGui = res.getBoolean(R.bool.p_volume_gui_auto_hide_default_value);
        autoHideGuiDelay = res.getInteger(R.integer.p_volume_gui_auto_hide_delay_default_value);
        volumeGuiBgColor = res.getColor(R.color.p_volume_gui_bg_color_default_value);
        volumeGuiBgbColor = res.getColor(R.color.p_volume_gui_bgb_color_default_value);
        volumeGuiMoveDelay = res.getInteger(R.integer.p_delay_starting_movement_v_gui_default_value);
        showMyGuiOvc = res.getBoolean(R.bool.p_show_my_gui_ovc_default_value);

        // Forced on at API 26 and later, matching the gate in loadSettings.
        showNotification = AppUtils.hasApi26 || res.getBoolean(R.bool.p_show_notification_default_value);
        notificationMinPriority = res.getBoolean(R.bool.p_notification_min_priority_default_value);
        showNotificationIcons = res.getBoolean(R.bool.p_show_notification_icons_default_value);
        showNotificationIconEmpty = res.getBoolean(R.bool.p_show_notification_icon_empty_default_value);
        showNotificationTop = res.getBoolean(R.bool.p_show_notification_on_top_default_value);
        showButtonsNotification = res.getBoolean(R.bool.p_show_buttons_in_notification_default_value);
        showVolumeTypeNotification = res.getBoolean(R.bool.p_show_vt_in_notification_default_value);
        showBarNotification = res.getBoolean(R.bool.p_show_bar_in_notification_default_value);
        notificationLevelPos = res.getInteger(R.integer.p_n_level_pos_default_value);
        notificationVibrate = res.getBoolean(R.bool.p_n_vibrate_on_change_volume_default_value);
        notificationVibrateDuration = res.getInteger(R.integer.p_n_vibrate_on_change_volume_duration_default_value);

        showVolumeInPercentage = res.getBoolean(R.bool.p_show_volume_in_percentage_default_value);
        notificationEColor = res.getBoolean(R.bool.p_ne_color_default_value);
        // Notification, sidebar and wear colors share the main color, background and transparency
        // resources as their defaults.
        notificationColor = res.getColor(R.color.p_color_default_value);
        notificationColor1 = res.getColor(R.color.p_color1_default_value);
        notificationBgColor = res.getColor(R.color.p_bg_n_color_default_value);
        notificationTransparency = res.getInteger(R.integer.p_transparency_default_value);

        this.twoButtonsRepeatRate = res.getInteger(R.integer.p_two_buttons_repeat_rate_default_value);
        doubleClickMute = res.getBoolean(R.bool.p_double_click_mute_default_value);
        doubleClickSpeed = res.getInteger(R.integer.p_speed_double_click_default_value);
        mobileVolumeUpdateDelay = res.getInteger(R.integer.p_mobile_volume_update_delay_default_value);

        /* extra preferences */
        showGuiOnVolumeChanges = res.getBoolean(R.bool.p_show_gui_on_volume_changes_default_value);
        vibrateOnStartMoving = res.getBoolean(R.bool.p_vibrate_on_start_moving_default_value);
        vibrateOnStartMovingDuration = res.getInteger(R.integer.p_vibrate_on_start_moving_duration_default_value);
        vibrateOnChangeVolume = res.getBoolean(R.bool.p_vibrate_on_change_volume_default_value);
        vibrateOnChangeVolumeDuration = res.getInteger(R.integer.p_vibrate_on_change_volume_duration_default_value);
        autoShowVolumeIcon = res.getBoolean(R.bool.p_volume_icon_auto_show_default_value);
        notifyAllWindowsChange = res.getBoolean(R.bool.p_notify_all_window_change_default_value);
        appListIsWhitelist = res.getBoolean(R.bool.p_app_list_is_white_default_value);

        /* change position/gui preferences */
        lockPosition = res.getBoolean(R.bool.p_lock_position_default_value);
        delayStartingMovement = res.getInteger(R.integer.p_delay_starting_movement_default_value);
        anchorSideX = res.getBoolean(R.bool.p_anchor_side_x_default_value);
        anchorSideY = res.getBoolean(R.bool.p_anchor_side_y_default_value);
        // This resource string is the fallback loadAppWhitelist uses when app_whitelist is absent.
        appWhitelist = res.getString(R.string.p_volume_icon_auto_show_apps_default_value);

        /* advanced settings */
        floatingMenu = res.getBoolean(R.bool.p_floating_menu_default_value);
        hideButtonDuration = res.getInteger(R.integer.p_hide_button_duration_default_value);
        showAllWindowsChange = res.getBoolean(R.bool.p_show_all_windows_change_default_value);
        eventsLogbook = res.getBoolean(R.bool.p_e_events_logbook_default_value);
        eventsLogbookDob = res.getBoolean(R.bool.p_e_events_logbook_dob_default_value);
        preferenceListener = res.getBoolean(R.bool.p_use_preference_listener_default_value);

        showSidebar = res.getBoolean(R.bool.p_show_sidebar_default_value);
        sidebarAlwaysChange = res.getBoolean(R.bool.p_sb_always_change_default_value);

        sidebarSizeW = res.getInteger(R.integer.p_sb_size_w_default_value);
        sidebarSizeH = res.getInteger(R.integer.p_sb_size_h_default_value);
        sidebarPositionH = res.getInteger(R.integer.p_sb_position_h_default_value);
        sidebarMargin = res.getInteger(R.integer.p_sb_margin_default_value);
        sidebarPosition = res.getInteger(R.integer.p_sb_position_default_value);
        sidebarEColor = res.getBoolean(R.bool.p_sbe_color_default_value);
        sidebarTransparency = res.getInteger(R.integer.p_transparency_default_value);
        sidebarColor = res.getColor(R.color.p_color_default_value);
        sidebarBgColor = res.getColor(R.color.p_bg_color_default_value);

        wearEnabled = res.getBoolean(R.bool.p_e_wear_default_value);
        wearEColor = res.getBoolean(R.bool.p_wre_color_default_value);
        wearColor = res.getColor(R.color.p_color_default_value);
        wearBgColor = res.getColor(R.color.p_bg_color_default_value);
    }

    /**
     * Collects every write in one editor and commits once at the end; current_volume and
     * eula_accepted are not written here.
     */
    public void saveSettings() {
        SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(service).edit();

        e.putBoolean("cnvol", changeNotificationVolume);
        e.putBoolean("crvor", changeRingerVolume);
        e.putBoolean("ccvoc", changeCallVolume);

        e.putBoolean("volume_limiter", volumeLimiter);
        e.putInt("volume_limit", volumeLimit);
        e.putInt("volume_limiter_rate", volumeLimiterRate);
        e.putBoolean("volume_limiter_vol", volumeLimiterVibrate);
        e.putInt("volume_limiter_volm", volumeLimiterVibrateDuration);
        e.putBoolean("volume_limiter_smol", volumeLimiterShowMessage);

        e.putBoolean("show_buttons", showButtons);
        e.putInt("transparency", transparency);
        e.putInt("color", color);
        e.putBoolean("bge_color", bgeColor);
        e.putInt("bg_color", bgColor);
        e.putBoolean("bg_only", bgOnly);
        e.putInt("size", size);
        e.putBoolean("double_size", doubleSize);
        e.putBoolean("two_buttons", twoButtons);
        e.putBoolean("mute_button", muteButton);
        e.putBoolean("free_move_buttons", freeMoveButtons);
        e.putBoolean("only_mute_button", onlyMuteButton);
        e.putBoolean("slim_buttons", slimButtons);
        e.putBoolean("native_gui", nativeGui);
        e.putBoolean("auto_hide_gui", autoHideGui);
        e.putInt("auto_hide_gui_delay", autoHideGuiDelay);
        e.putInt("volume_gui_bg_color", volumeGuiBgColor);
        e.putInt("volume_gui_bgb_color", volumeGuiBgbColor);
        e.putInt("v_gui_move_delay", volumeGuiMoveDelay);
        e.putBoolean("show_my_gui_ovc", showMyGuiOvc);

        e.putBoolean("show_notification", showNotification);
        e.putBoolean("notification_min_priority", notificationMinPriority);
        e.putBoolean("show_notification_icons", showNotificationIcons);
        e.putBoolean("show_notification_icon_empty", showNotificationIconEmpty);
        e.putBoolean("show_notification_top", showNotificationTop);
        e.putBoolean("show_buttons_notification", showButtonsNotification);
        e.putBoolean("show_volume_type_notification", showVolumeTypeNotification);
        e.putBoolean("show_bar_notification", showBarNotification);
        // Written as a string so that the string parsing in loadSettings reads it back.
        e.putString("n_level_pos", Integer.toString(notificationLevelPos));
        e.putBoolean("show_volume_in_percentage", showVolumeInPercentage);
        e.putBoolean("n_vibrate_ocv", notificationVibrate);
        e.putInt("n_vibrate_ocvm", notificationVibrateDuration);
        e.putBoolean("e_n_color", notificationEColor);
        e.putInt("n_color", notificationColor);
        e.putInt("n_color1", notificationColor1);
        e.putInt("n_transparency", notificationTransparency);
        e.putInt("n_bg_color", notificationBgColor);

        e.putBoolean("w_show_buttons", wShowButtons);
        e.putBoolean("w_show_volume_type", wShowVolumeType);
        e.putBoolean("w_show_bar", wShowBar);
        e.putInt("w_level_pos", wLevelPos);
        e.putBoolean("w_e_color", wEColor);
        e.putInt("w_transparency", wTransparency);
        e.putInt("w_color", wColor);
        e.putInt("w_color1", wColor1);
        e.putInt("w_bg_color", wBgColor);
        e.putBoolean("w_vibrate_ocv", wVibrateOnChangeVolume);
        e.putInt("w_vibrate_ocvm", wVibrateOnChangeVolumeDuration);

        e.putInt("rate", twoButtonsRepeatRate);
        e.putBoolean("double_click", doubleClickMute);
        e.putInt("speed", doubleClickSpeed);

        /* extra preferences */
        e.putBoolean("show_gui", showGuiOnVolumeChanges);
        e.putBoolean("vibrate_osm", vibrateOnStartMoving);
        e.putInt("vibrate_osmm", vibrateOnStartMovingDuration);
        e.putBoolean("vibrate_ocv", vibrateOnChangeVolume);
        e.putInt("vibrate_ocvm", vibrateOnChangeVolumeDuration);

        e.putBoolean("whitelist", autoShowVolumeIcon);
        e.putBoolean("notify_all_windows_change", notifyAllWindowsChange);
        e.putBoolean("is_whitelist", appListIsWhitelist);

        /* change position/gui preferences */
        e.putBoolean("postion", lockPosition);
        e.putInt("delay", delayStartingMovement);
        e.putBoolean("side", anchorSideX);
        e.putBoolean("sideY", anchorSideY);
        // Saves the raw tab-separated string; the split list is not stored.
        e.putString("app_whitelist", appWhitelist);

        /* advanced settings */
        e.putBoolean("floating_menu", floatingMenu);
        e.putInt("hide_button_duration", hideButtonDuration);
        e.putBoolean("show_all_windows_change", showAllWindowsChange);
        e.putBoolean("e_events_logbook", eventsLogbook);
        e.putBoolean("e_events_logbook_dob", eventsLogbookDob);
        e.putBoolean("preference_listener", preferenceListener);

        e.putBoolean("show_sidebar", showSidebar);
        e.putBoolean("sb_always_change", sidebarAlwaysChange);
        e.putInt("sb_size_w", sidebarSizeW);
        e.putInt("sb_size_h", sidebarSizeH);
        e.putInt("sb_position_h", sidebarPositionH);
        e.putInt("sb_margin", sidebarMargin);
        // String form again, matching the parse of sb_position in loadSettings.
        e.putString("sb_position", Integer.toString(sidebarPosition));
        e.putBoolean("e_sb_color", sidebarEColor);
        e.putInt("sb_transparency", sidebarTransparency);
        e.putInt("sb_color", sidebarColor);
        e.putInt("sb_bg_color", sidebarBgColor);

        e.putBoolean("e_wear", wearEnabled);
        e.putBoolean("e_wr_color", wearEColor);
        e.putInt("wr_color", wearColor);
        e.putInt("wr_bg_color", wearBgColor);


        // commit writes synchronously and returns only after the write finishes.
        e.commit();
    }

    /**
     * Splits the stored string on tabs: "a\tb" gives the list [a, b], an empty string gives an
     * empty list, and trailing empty pieces are dropped by split.
     */
    public final void loadAppWhitelist() {
        appWhitelist = PreferenceManager.getDefaultSharedPreferences(service)
                .getString("app_whitelist", appWhitelist);
        appWhitelistList = new Vector<>();
        if (appWhitelist.length() > 0)
            Collections.addAll(appWhitelistList, appWhitelist.split("\t"));
    }

    /**
     * Positions 0 and 1 pin the bar to the left or right edge at sidebarOffset and spread the free
     * height by sidebarPositionH percent; the others pin it to the top (2) or bottom. For a 1920
     * screen, an 800 bar and 50 percent: y = 1120 × 50 / 100 = 560.
     */
    public void computeSidebarPosition() {
        if (sidebarPosition < 2) {
            sidebarX = sidebarPosition == 0 ? sidebarOffset : screenWidth - sidebarOffset - sidebarWidth;
            sidebarY = (screenHeight - sidebarHeight) * sidebarPositionH / 100;
        } else {
            sidebarX = (screenWidth - sidebarWidth) * sidebarPositionH / 100;
            sidebarY = sidebarPosition == 2 ? sidebarOffset : screenHeight - sidebarOffset - sidebarHeight;
        }
    }

    /**
     * For the side positions the length is (20 + sizeH) / 120 of the screen height and the
     * thickness (2 + sizeW) / 720 of the width: on 1080 × 1920 with sizeH 40 and sizeW 10 that
     * gives 960 by 18 pixels, and margin 5 gives an offset of 7. The top and bottom positions swap
     * the axes.
     */
    public void computeSidebarSize() {
        if (sidebarPosition < 2) {
            sidebarHeight = screenHeight * (20 + sidebarSizeH) / 120;
            sidebarWidth = screenWidth * (2 + sidebarSizeW) / 720;
            sidebarOffset = screenWidth * sidebarMargin / 720;
        } else {
            sidebarWidth = screenWidth * (20 + sidebarSizeW) / 120;
            sidebarHeight = screenHeight * (2 + sidebarSizeH) / 720;
            sidebarOffset = screenHeight * sidebarMargin / 720;
        }
    }


}
