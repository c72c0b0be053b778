/*
 * Runs a foreground service that draws floating volume controls as overlay windows: draggable
 * buttons, a side bar, a bubble with a seek bar and a drag-to menu. It keeps them, the
 * notification, the app widgets and an optional wear store in step with the device's stream
 * volume. Requests arrive as local broadcasts ("command", "activity", "volume_change"), call-state
 * changes and headset events, and most of them end in updateAllVolume. updateAllVolume applies the
 * limiter, sets the stream volume and calls updateAllVolumeExceptMobile to refresh every display.
 * Runtime state is shared through the VolumeSettings singleton and through touch fields that
 * onTouch and the runnables posted on handler read and change. initService, called from onCreate,
 * must run first because it sets app, windowManager and audioManager, which nearly every other
 * method dereferences.
 */
package it.claudio.chimera.volume;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Toast;

import it.claudio.chimera.virtual.volume.R;

import app.core.AppUtils;
import app.core.BarResIds;
import app.core.HeadsetPlugReceiver;
import app.core.LicenseChecker;
import app.core.LocalBroadcaster;
import app.core.PrefsStore;
import app.core.VolumeContext;
import app.core.VolumeSettings;

public class FVBS extends Service implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
    PrefsStore.StoreConfig, SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String TAG = "FVBS";
  /**
   * One id is used by notify, startForeground and cancel, so each rebuild of the notification
   * replaces the same entry instead of adding a new one.
   */
  private static final int NOTIFICATION_ID = 1;
  /**
   * Static, so one receiver instance is shared by every instance of the service; initService
   * registers it only on API 26+, and onDestroy unregisters it under the same condition so the two
   * calls stay paired.
   */
  public static final BroadcastReceiver volumeChangeReceiver = new VolumeReceiver();
  public static final BroadcastReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
  /**
   * onBind hands out this binder, whose getService returns this service, so a bound client can
   * call its public methods directly.
   */
  public final IBinder binder = new LocalBinder();
  /**
   * Shared singleton: the service reads preferences from it and also writes runtime state into it
   * (currentStream, screen size, touched view size, floating menu geometry, paused,
   * homeAppInFront).
   */
  public final VolumeSettings settings = VolumeSettings.INSTANCE;
  public VolumeContext app;
  public WindowManager windowManager;
  public AudioManager audioManager;
  public ImageView upButton;
  public ImageView muteButton;
  public ImageView downButton;
  /**
   * Level remembered by toggleMute when it mutes; while it is 0 an unmute falls back to the stream
   * maximum.
   */
  public int savedVolume;
  public ImageView sideBarImage;
  public View bubbleView;
  public View buttonsView;
  public View muteView;
  public View downView;
  public View sideBarView;
  public LinearLayout floatMenuLayout;
  /**
   * Counts taps while doubleClickMute is on: the second tap inside doubleClickDelayMs mutes, and a
   * lone tap becomes a single tap when resetPressCountTask fires.
   */
  public int pressCount;
  /**
   * Set by scheduleShowVolume so that only one showVolumeTask is queued at a time; syncVolume
   * clears it when that task finishes.
   */
  public boolean volumeScheduled = false;
  public boolean isUpButton;
  public boolean isMuteButton;
  /**
   * Becomes true once a drag moves more than half of slimButtonSize in either axis; it also gates
   * the vibration on start of moving so that it fires only once per gesture.
   */
  public boolean moved;
  /**
   * ACTION_DOWN stores view-local coordinates here, but the first ACTION_MOVE (or an ACTION_UP
   * without a move) replaces them with raw screen coordinates, and those are the base for every
   * drag offset.
   */
  public float touchDownX;
  public float touchDownY;
  /**
   * Set when enforceVolumeLimit lowers the volume without giving feedback; showVolumeTask then
   * vibrates or shows the toast once and clears it.
   */
  public boolean limitPending;
  /**
   * Current screen position of the dragged view, updated by moveTouchedView and read by
   * isTouchInMenu and menuIndex.
   */
  public int viewX;
  public int viewY;
  public int startX;
  public int startY;
  public long touchDownTime;
  /**
   * Window being dragged (buttonsView, muteView or downView); it is reset to null at the end of
   * every gesture and on cancel.
   */
  public View touchedView;
  /**
   * True from ACTION_DOWN until the gesture ends or long-press repeat begins; while it is true,
   * layoutVirtualButtons turns off side snapping so a view can sit at any position during a drag.
   */
  public boolean touching;
  public float dragStartX;
  public float dragStartY;
  /**
   * Bubble drag state: dragStartTime is taken on ACTION_DOWN, and dragStartX/Y hold the raw
   * position of the first move, which the offsets from bubbleX/Y are measured against.
   */
  public long dragStartTime;
  public int bubbleX;
  public int bubbleY;
  /**
   * While true, the next showBubble centres the bubble horizontally at half the screen height;
   * resetPositions sets it again.
   */
  public boolean bubblePositionUnset;
  public boolean firstMove;
  /**
   * Armed on ACTION_DOWN only with two buttons and a non-mute button; a drag past the threshold,
   * ACTION_UP or the repeat task's own check ends it.
   */
  public boolean longPressPending;
  public boolean dragStart;
  /**
   * Set by repeatVolumeTask when the hold turned into auto-repeat; ACTION_UP then re-sends or
   * toggles mute instead of treating the release as a tap or drag.
   */
  public boolean longPressed;
  /**
   * Last foreground package and activity reported through the "activity" broadcast; both start as
   * empty strings in initService so the comparison in onActivityChanged never sees null.
   */
  public String currentPackage;
  public String currentActivity;
  /**
   * Created through app.createStore only when debugFlag and wearEnabled are both on; null
   * otherwise, and every use checks for null.
   */
  public PrefsStore wearHelper;
  /**
   * Small icon picked by createNotification; hideNotification resets it to 0.
   */
  public int notificationIcon;
  /**
   * Last level as a 0–100 percentage, written by updateSideBarLevel; updateSideBar redraws the bar
   * from it after a resize.
   */
  public int volumePercent;
  /**
   * Only watches events to drag or dismiss the bubble and returns false, so the event is never
   * reported as consumed by this listener.
   */
  public final View.OnTouchListener bubbleTouchListener = new View.OnTouchListener() {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      onTouchBubble(event);
      return false;
    }
  };
  /**
   * onTouchSideBar returns true only for ACTION_DOWN, which is what makes the platform keep
   * delivering the MOVE and UP events of that gesture to the bar.
   */
  public final View.OnTouchListener sideBarTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return onTouchSideBar(event);
    }
  };
  /**
   * Handles "command" broadcasts. Each cmd string either acts and returns, or picks a target level
   * newVolume that the single updateAllVolume call at the end applies. Unknown commands without a
   * "v" extra, and null commands without one, are ignored.
   */
  public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context c, final Intent intent) {
      int currentStream = AppUtils.getVolumeStream(audioManager, settings);
      String cmd = intent.getStringExtra("cmd");
      int newVolumeMax = audioManager.getStreamMaxVolume(currentStream);
      if (settings.eventsLogbook) {
        AppUtils.appendLogbook(c, "FVBS " + "onReceiveCommandIntent " + cmd);
      }
      int newVolume;
      int volumeCap = 0;
      boolean forceUpdate = true;
      int timing = 5;
      // The N-prefixed commands pass timing 5 and the others 6; updateAllVolume uses
      // notificationVibrate only with 5 and vibrateOnChangeVolume only with 6, so the two sources
      // can vibrate differently.
      if ("NM".equals(cmd)) {
        toggleMute(5);
        return;
      } else if ("m".equals(cmd)) {
        toggleMute(6);
        return;
      } else if ("v".equals(cmd)) {
        forceUpdate = false;
        timing = 0;
        newVolume = audioManager.getStreamVolume(currentStream);
      } else if ("w".equals(cmd)) {
        if (settings.wearEnabled) {
          onVolumeChanged(currentStream, audioManager.getStreamVolume(currentStream),
              audioManager.getStreamMaxVolume(currentStream));
        }
        return;
      } else if ("t".equals(cmd)) {
        syncVolume();
        return;
      } else if ("l".equals(cmd)) {
        // Applies level "v" only when the sender's "m" equals the current stream maximum, so a
        // level computed for another stream's range is dropped.
        newVolume = intent.getIntExtra("v", -1);
        if (intent.getIntExtra("m", -1) != newVolumeMax) {
          return;
        }
        timing = 0;
      } else if ("a".equals(cmd)) {
        settings.loadAppWhitelist();
        return;
      } else if ("NU".equals(cmd) || "ND".equals(cmd)) {
        changeVolumeBy("NU".equals(cmd) ? 1 : -1, false, 5);
        return;
      } else if ("d".equals(cmd) || "u".equals(cmd)) {
        changeVolumeBy("u".equals(cmd) ? 1 : -1, false, 6);
        return;
      } else if ("NV".equals(cmd) || "p".equals(cmd)) {
        showVolumeGUI();
        return;
      } else if ("0".equals(cmd)) {
        newVolume = 0;
      } else if ("5".equals(cmd)) {
        newVolume = 5 * newVolumeMax / 100;
      } else if ("10".equals(cmd)) {
        newVolume = 10 * newVolumeMax / 100;
      } else if ("15".equals(cmd)) {
        newVolume = 15 * newVolumeMax / 100;
      } else if ("20".equals(cmd)) {
        newVolume = 20 * newVolumeMax / 100;
      } else if ("25".equals(cmd)) {
        newVolume = 25 * newVolumeMax / 100;
      } else if ("30".equals(cmd)) {
        newVolume = 30 * newVolumeMax / 100;
      } else if ("35".equals(cmd)) {
        newVolume = 35 * newVolumeMax / 100;
      } else if ("40".equals(cmd)) {
        newVolume = 40 * newVolumeMax / 100;
      } else if ("45".equals(cmd)) {
        newVolume = 45 * newVolumeMax / 100;
      } else if ("50".equals(cmd)) {
        newVolume = 50 * newVolumeMax / 100;
      } else if ("55".equals(cmd)) {
        newVolume = 55 * newVolumeMax / 100;
      } else if ("60".equals(cmd)) {
        newVolume = 60 * newVolumeMax / 100;
      } else if ("65".equals(cmd)) {
        newVolume = 65 * newVolumeMax / 100;
      } else if ("70".equals(cmd)) {
        newVolume = 70 * newVolumeMax / 100;
      } else if ("75".equals(cmd)) {
        newVolume = 75 * newVolumeMax / 100;
      } else if ("80".equals(cmd)) {
        newVolume = 80 * newVolumeMax / 100;
      } else if ("85".equals(cmd)) {
        newVolume = 85 * newVolumeMax / 100;
      } else if ("90".equals(cmd)) {
        newVolume = 90 * newVolumeMax / 100;
      } else if ("95".equals(cmd)) {
        newVolume = 95 * newVolumeMax / 100;
      } else if ("100".equals(cmd)) {
        newVolume = newVolumeMax;
      } else if ("NL".equals(cmd)) {
        // Below API 26 a dismissal of the notification turns show_notification off; from API 26
        // initService made it the foreground notification, and this branch leaves it alone.
        if (!AppUtils.hasApi26) {
          settings.writeBoolPref("show_notification", false);
          hideNotification();
        }
        return;
      } else if (Intent.ACTION_HEADSET_PLUG.equals(cmd)) {
        syncVolume();
        return;
      } else {
        // "NV<n>" comes from a level of the bar notification and sets level n directly, for
        // example "NV7" gives 7. volumeCap is the stream maximum, so updateAllVolume rejects
        // levels above it. A suffix that is not a number makes parseInt throw out of onReceive.
        if (cmd != null && cmd.startsWith("NV")) {
          newVolume = Integer.parseInt(cmd.substring(2));
          volumeCap = newVolumeMax;
        } else if (intent.hasExtra("v")) {
          showVolumeGUI();
          return;
        } else {
          return;
        }
      }
      updateAllVolume(currentStream, newVolume, volumeCap, false, forceUpdate, timing);
    }
  };
  /**
   * A system volume change is clamped by the limiter without refreshing the UI and without
   * immediate feedback (enforceVolumeLimit sets limitPending instead). showVolumeTask then gives
   * the feedback and syncs the displays after mobileVolumeUpdateDelayMs, and further broadcasts
   * inside that delay are folded into the same run.
   */
  public final BroadcastReceiver localVolumeChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context c, final Intent intent) {
      enforceVolumeLimit(false, false);
      scheduleShowVolume();
    }
  };
  /**
   * Only refreshes the displays for the stream that matches the call state; no volume is changed.
   * updateAllVolumeExceptMobile compares the timing only with 1 and 3, so timing 6 lets both the
   * wear refresh and the "volume_gui" broadcast happen.
   */
  public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(final int stateCall, final String incomingNumber) {
      super.onCallStateChanged(stateCall, incomingNumber);
      if (settings.eventsLogbook) {
        AppUtils.appendLogbook(app, "FVBS " + "onCallStateChanged " + stateCall);
      }
      int streamCall;
      if (stateCall == TelephonyManager.CALL_STATE_IDLE) {
        streamCall = AudioManager.STREAM_MUSIC;
      } else if (stateCall == TelephonyManager.CALL_STATE_RINGING) {
        streamCall = AudioManager.STREAM_RING;
      } else if (stateCall == TelephonyManager.CALL_STATE_OFFHOOK) {
        streamCall = AudioManager.STREAM_VOICE_CALL;
      } else {
        streamCall = AppUtils.getVolumeStream(audioManager, settings);
      }
      updateCurrentVolume(streamCall, 6);
    }
  };
  public final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context c, final Intent intent) {
      onActivityChanged(c, intent);
    }
  };
  /**
   * Every delayed task below runs through this handler; onDestroy clears all of its pending
   * callbacks at once.
   */
  public final Handler handler = new Handler();
  /**
   * Fires doubleClickDelayMs after the first tap: if no second tap arrived it acts as a single
   * tap, and either way the count starts over.
   */
  public final Runnable resetPressCountTask = new Runnable() {
    @Override
    public void run() {
      if (pressCount == 1) {
        handleSingleTap();
      }
      pressCount = 0;
    }
  };
  /**
   * First posted delayStartingMovementMs after ACTION_DOWN, then it reposts itself while
   * longPressPending holds. The gap is (100 - twoButtonsRepeatRate) * 10 + 1 ms, for example rate
   * 80 gives 201 ms and rate 100 gives 1 ms.
   */
  public final Runnable repeatVolumeTask = new Runnable() {
    @Override
    public void run() {
      if (longPressPending) {
        longPressed = true;
        if (touching) {
          // Clearing touching before the relayout turns side snapping back on, so a button moved a
          // little during the hold returns to its saved place while the volume repeats.
          touching = false;
          layoutVirtualButtons(false);
        }
        changeVolumeBy(isUpButton ? 1 : -1, false, 6);
        handler.postDelayed(repeatVolumeTask, (100 - settings.twoButtonsRepeatRate) * 10 + 1);
      }
    }
  };
  public final Runnable hideBubbleTask = new Runnable() {
    @Override
    public void run() {
      removeBubble();
    }
  };
  /**
   * Posted by onConfigurationChanged so the bubble is re-laid out with the new screen size on a
   * later pass of the handler.
   */
  public final Runnable refreshBubbleTask = new Runnable() {
    @Override
    public void run() {
      showBubble();
    }
  };
  public final Runnable resumeBubbleTask = new Runnable() {
    @Override
    public void run() {
      // settings.paused is set by the pause menu item; checking it means a resume that was
      // already handled does nothing.
      if (settings.paused) {
        // A second resume queued by an earlier pause is dropped, so it cannot show the views again
        // later.
        handler.removeCallbacks(resumeBubbleTask);
        settings.paused = false;
        setViewsVisible(true);
      }
    }
  };
  /**
   * Runs once per scheduleShowVolume. It gives the limiter feedback that was held back, checks the
   * limit again with UI refresh, and then syncVolume refreshes the displays and allows the next
   * schedule.
   */
  public final Runnable showVolumeTask = new Runnable() {
    @Override
    public void run() {
      if (limitPending && settings.volumeLimiter) {
        limitPending = false;
        if (settings.volumeLimiterVibrate) {
          vibrate(settings.volumeLimiterVibrateDelay);
        }
        if (settings.volumeLimiterShowMessage) {
          Toast.makeText(FVBS.this, R.string.volume_limited, Toast.LENGTH_SHORT).show();
        }
      }
      enforceVolumeLimit(false, true);
      syncVolume();
    }
  };
  /**
   * Re-checks the limit every volumeLimiterRateMs after a clamp; enforceVolumeLimit reposts this
   * task only when it lowered the level again, so checking stops once the level stays within the
   * limit.
   */
  public final Runnable limitVolumeTask = new Runnable() {
    @Override
    public void run() {
      enforceVolumeLimit(true, true);
    }
  };

  /**
   * Reacts to a foreground window change. It shows or hides the overlays by the app list, and when
   * changeNotificationVolume is on it tracks whether a home app is in front. Missing extras become
   * empty strings.
   */
  public final void onActivityChanged(final Context c, final Intent intent) {
    String packageName = intent.getStringExtra("cp");
    String shortClassName = intent.getStringExtra("cc");
    if (packageName == null) {
      packageName = "";
    }
    if (shortClassName == null) {
      shortClassName = "";
    }
    if (VolumeSettings.isEventsLogbookEnabled(c)) {
      AppUtils.appendLogbook(c, "FVBS " + "onActivityChanged " + packageName + "." + shortClassName);
    }
    if (currentPackage.equals(packageName) && currentActivity.equals(shortClassName)) {
      return;
    }
    currentPackage = packageName;
    currentActivity = shortClassName;
    if (settings.showAllWindowsChange) {
      String message;
      if (currentActivity.equals("")) {
        message = currentPackage;
      } else {
        message = currentPackage + "/" + currentActivity;
      }
      Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
    }
    // launcher is true when the reported package equals settings.packageName, and that package
    // always keeps the controls visible.
    boolean launcher = settings.packageName.equals(packageName);
    ActivityInfo activityInfo = null;
    // the activity is looked up at most once
    boolean lookupNeeded = true;
    if (settings.autoShowVolumeIcon) {
      boolean hasVolumeControls =
          (settings.showButtons && buttonsView != null)
              || (settings.showSidebar && sideBarView != null);
      if (hasVolumeControls) {
        boolean isResolved;
        // With notifyAllWindowsChange off, only names that resolve to an activity change
        // visibility; otherwise getActivityInfo throws NameNotFoundException, activityInfo stays
        // null and the visibility is left as it was.
        if (!settings.notifyAllWindowsChange) {
          try {
            ComponentName component = new ComponentName(packageName, shortClassName);
            activityInfo = getPackageManager().getActivityInfo(component, 0);
          } catch (Exception e) {
          }
          isResolved = activityInfo != null;
          lookupNeeded = false;
        } else {
          isResolved = true;
        }
        if (isResolved) {
          boolean packageInstaller = "com.google.android.packageinstaller".equals(packageName);
          // The list check compares membership with the list mode: in whitelist mode (true) a
          // listed package gives true == true and is shown, while in blacklist mode (false) a
          // listed package gives true == false and is hidden.
          boolean allowed = launcher || packageInstaller
              || settings.appWhitelistList.contains(packageName) == settings.appListIsWhitelist;
          setViewsVisible(allowed);
        }
      }
    }
    if (settings.changeNotificationVolume) {
      if (lookupNeeded) {
        try {
          ComponentName component = new ComponentName(packageName, shortClassName);
          activityInfo = getPackageManager().getActivityInfo(component, 0);
        } catch (Exception e) {
        }
      }
      if (activityInfo != null) {
        // Displays are synced only when homeAppInFront flips, for example when the user leaves a
        // home app for another app, and not on every window change.
        boolean changedHomeApps = settings.homeAppInFront;
        settings.homeAppInFront = settings.homeApps.contains(packageName);
        boolean updateVolume = changedHomeApps != settings.homeAppInFront;
        if (updateVolume) {
          syncVolume();
        }
      }
    }
  }

  /**
   * Removes the side bar window when the bar is disabled, its view is missing or the licence
   * fails. Otherwise it sizes the image, redraws the level and places the window at
   * sidebarX/sidebarY. Pass add true only for the first attach: WindowManager.addView fails for a
   * view that is already attached, and updateViewLayout fails for one that is not.
   */
  public final void updateSideBar(boolean add) {
    boolean remove;
    if (!settings.showSidebar || sideBarView == null || !settings.isLicensed()) {
      remove = true;
    } else {
      remove = false;
    }
    if (remove && sideBarView != null) {
      windowManager.removeView(sideBarView);
      sideBarView = null;
      sideBarImage = null;
    }
    if (remove) {
      return;
    }
    ViewGroup.LayoutParams params = sideBarImage.getLayoutParams();
    params.width = settings.sidebarWidth;
    params.height = settings.sidebarHeight;
    sideBarImage.setLayoutParams(params);
    // volumePercent is already a percentage, so with a max of 100 updateSideBarLevel redraws the
    // same level, for example 46 gives 46 * 100 / 100 = 46.
    updateSideBarLevel(volumePercent, 100);
    WindowManager.LayoutParams windowParams = createLayoutParams();
    windowParams.x = settings.sidebarX;
    windowParams.y = settings.sidebarY;
    if (add) {
      windowManager.addView(sideBarView, windowParams);
    } else {
      windowManager.updateViewLayout(sideBarView, windowParams);
    }
  }

  /**
   * Builds all runtime state in a fixed order: it resolves app, the system services and settings,
   * creates the overlays and the notification, and registers listeners and receivers. Then it
   * applies the limiter and shows the starting level. The preference listener is registered last.
   */
  public void initService() {
    AppUtils.createLogsDirectory(this);
    try {
      app = (VolumeContext) getApplication();
    } catch (Throwable e) {
      Log.e(TAG, "init", e);
      // Falls back to the application context when getApplication fails the cast, so app is set
      // for the rest of the start-up.
      app = (VolumeContext) getApplicationContext();
      app.reportError("getApplicationContext init error", e);
      AppUtils.appendLogbookError(app, "FVBS " + "getApplicationContext init error", e);
    }
    AppUtils.appendLogbook(app, "Init FVBS");
    wearHelper = null;
    windowManager = (WindowManager) app.getSystemService(WINDOW_SERVICE);
    audioManager = (AudioManager) app.getSystemService(AUDIO_SERVICE);
    bubblePositionUnset = true;
    settings.currentStream = AudioManager.STREAM_MUSIC;
    limitPending = false;
    settings.init(app);
    settings.service = app;
    AppUtils.buildDeviceInfo(app);
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(settings.service, "FVBS " + "onCreate");
    }
    int maxVolume = -1;
    int currentVolume = 0;
    try {
      // The STREAM_MUSIC set above stays in place if resolving the stream throws here.
      settings.currentStream = AppUtils.getVolumeStream(audioManager, settings);
      currentVolume = audioManager.getStreamVolume(settings.currentStream);
      maxVolume = audioManager.getStreamMaxVolume(settings.currentStream);
    } catch (Throwable e) {
      Log.e(TAG, "init", e);
      app.reportError("getCurrentStream init error", e);
      AppUtils.appendLogbookError(app, "FVBS " + "getCurrentStream init error", e);
    }
    pressCount = 0;
    bubbleView = null;
    buttonsView = null;
    upButton = null;
    downButton = null;
    muteButton = null;
    sideBarView = null;
    sideBarImage = null;
    settings.floatMenuHighlighted = false;
    currentPackage = "";
    currentActivity = "";
    // The overlays are created before the first notification so that the notification's colours
    // can follow the button settings that the overlays use.
    updateVirtualButtons();
    updateVolumeSideBar();
    updateWearHelper();
    Notification notification = createNotification(settings.currentStream, currentVolume, maxVolume);
    // From API 26 the service must become foreground with this notification; below that
    // createNotification has already posted it with notify.
    if (AppUtils.hasApi26) {
      startForeground(NOTIFICATION_ID, notification);
    }
    TelephonyManager phoneManager = (TelephonyManager) app.getSystemService(TELEPHONY_SERVICE);
    if (phoneManager != null) {
      phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    IntentFilter commandFilter = new IntentFilter("command");
    LocalBroadcaster.getInstance(this).registerReceiver(commandReceiver, commandFilter);
    IntentFilter activityFilter = new IntentFilter("activity");
    LocalBroadcaster.getInstance(this).registerReceiver(activityReceiver, activityFilter);
    IntentFilter volumeFilter = new IntentFilter("volume_change");
    LocalBroadcaster.getInstance(this).registerReceiver(localVolumeChangeReceiver, volumeFilter);
    if (AppUtils.hasApi26) {
      IntentFilter mobileFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
      registerReceiver(volumeChangeReceiver, mobileFilter);
    }
    registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    // A limit at or above the music maximum would never trigger, so it is reset to half of the
    // maximum and saved: a maximum of 15 with a stored limit of 15 becomes 7.
    int musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    if (settings.volumeLimit >= musicMax) {
      settings.volumeLimit = musicMax / 2;
      PreferenceManager.getDefaultSharedPreferences(settings.service).edit()
          .putInt("volume_limit", settings.volumeLimit).commit();
    }
    enforceVolumeLimit(true, true);
    // maxVolume stays -1 when resolving the stream threw above, and in that case the first display
    // refresh is skipped.
    if (maxVolume > 0) {
      try {
        // Read again: the limit enforced above may have lowered the level.
        currentVolume = audioManager.getStreamVolume(settings.currentStream);
        updateAllVolumeExceptMobile(settings.currentStream, currentVolume, maxVolume, 0);
        if (settings.wearEnabled) {
          onVolumeChanged(settings.currentStream, currentVolume, maxVolume);
        }
      } catch (Throwable e) {
        Log.e(TAG, "init", e);
        app.reportError("init error", e);
        AppUtils.appendLogbookError(app, "FVBS " + "init error", e);
      }
    }
    // Registered after the volume_limit commit above, so that write is not delivered back to
    // onSharedPreferenceChanged during start-up.
    PreferenceManager.getDefaultSharedPreferences(settings.service)
        .registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(app, "FVBS " + "onConfigurationChanged");
    }
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
        newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      int oldUpX = settings.getX();
      int oldUpY = settings.getY();
      int oldMoveX = settings.getXMove();
      int oldMoveY = settings.getYMove();
      int oldDownX = settings.getXDown();
      int oldDownY = settings.getYDown();
      // Reads the stored reference positions; their defaults match the first six values that
      // resetPositions saves.
      int ox = PreferenceManager.getDefaultSharedPreferences(settings.service).getInt("ox", 0);
      int oy = PreferenceManager.getDefaultSharedPreferences(settings.service)
          .getInt("oy", settings.screenHeight / 2);
      int oxm = PreferenceManager.getDefaultSharedPreferences(settings.service).getInt("oxm", 0);
      int buttonHeight = settings.buttonSize;
      int oym = PreferenceManager.getDefaultSharedPreferences(settings.service)
          .getInt("oym", settings.screenHeight / 2 + buttonHeight);
      int oxd = PreferenceManager.getDefaultSharedPreferences(settings.service).getInt("oxd", 0);
      buttonHeight = settings.buttonSize;
      int oyd = PreferenceManager.getDefaultSharedPreferences(settings.service)
          .getInt("oyd",
              settings.screenHeight / 2 + buttonHeight + (settings.muteButton ? buttonHeight : 0));
      float upXFraction = oldUpX / (float) settings.screenWidth;
      // Y is kept relative to mid-screen. With an old height of 1920 and y = 480 the fraction is
      // (480 + 960) / 1920 = 0.75, and a new height of 1080 gives 810 - 540 = 270.
      float upYFraction = (oldUpY + settings.screenHeight / 2.0f) / settings.screenHeight;
      float moveXFraction = oldMoveX / (float) settings.screenWidth;
      float moveYFraction = (oldMoveY + settings.screenHeight / 2.0f) / settings.screenHeight;
      float downXFraction = oldDownX / (float) settings.screenWidth;
      float downYFraction = (oldDownY + settings.screenHeight / 2.0f) / settings.screenHeight;
      float bubbleXFraction = bubbleX / (float) settings.screenWidth;
      float bubbleYFraction = (bubbleY + settings.screenHeight / 2.0f) / settings.screenHeight;
      settings.screenHeight = getResources().getDisplayMetrics().heightPixels;
      settings.screenWidth = getResources().getDisplayMetrics().widthPixels;
      settings.computeSidebarSize();
      settings.computeSidebarPosition();
      int newUpX = (int) (upXFraction * settings.screenWidth);
      int newUpY = (int) (upYFraction * settings.screenHeight) - settings.screenHeight / 2;
      int newMoveX = (int) (moveXFraction * settings.screenWidth);
      int newMoveY = (int) (moveYFraction * settings.screenHeight) - settings.screenHeight / 2;
      int newDownX = (int) (downXFraction * settings.screenWidth);
      int newDownY = (int) (downYFraction * settings.screenHeight) - settings.screenHeight / 2;
      // A rescaled value within 1 px of the stored reference snaps back to it, so rotating back
      // and forth does not let rounding move the buttons.
      if (Math.abs(newUpX - ox) < 2) {
        newUpX = ox;
      }
      if (Math.abs(newUpY - oy) < 2) {
        newUpY = oy;
      }
      if (Math.abs(newMoveX - oxm) < 2) {
        newMoveX = oxm;
      }
      if (Math.abs(newMoveY - oym) < 2) {
        newMoveY = oym;
      }
      if (Math.abs(newDownX - oxd) < 2) {
        newDownX = oxd;
      }
      if (Math.abs(newDownY - oyd) < 2) {
        newDownY = oyd;
      }
      settings.savePosition(newUpX, newUpY, newMoveX, newMoveY, newDownX, newDownY, oldUpX, oldUpY,
          oldMoveX, oldMoveY, oldDownX, oldDownY);
      layoutVirtualButtons(false);
      updateSideBar(false);
      // The bubble is rescaled the same way and then clamped, so it stays fully on the new screen.
      bubbleX = (int) (bubbleXFraction * settings.screenWidth);
      bubbleY = (int) (bubbleYFraction * settings.screenHeight) - settings.screenHeight / 2;
      bubbleX = clampBubbleX(bubbleX);
      bubbleY = clampBubbleY(bubbleY);
      if (bubbleView != null) {
        handler.post(refreshBubbleTask);
      }
    }
    removeFloatMenu();
  }

  @Override
  public void onDestroy() {
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(app, "FVBS " + "onDestroy");
    }
    releaseWearHelper();
    removeVirtualButtons();
    removeSideBar();
    removeBubble();
    removeFloatMenu();
    PreferenceManager.getDefaultSharedPreferences(settings.service)
        .unregisterOnSharedPreferenceChangeListener(this);
    removeBubble();
    LocalBroadcaster.getInstance(this).unregisterReceiver(commandReceiver);
    LocalBroadcaster.getInstance(this).unregisterReceiver(activityReceiver);
    LocalBroadcaster.getInstance(this).unregisterReceiver(localVolumeChangeReceiver);
    TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (phoneManager != null) {
      phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    if (AppUtils.hasApi26) {
      unregisterReceiver(volumeChangeReceiver);
    }
    unregisterReceiver(headsetPlugReceiver);
    // Pending limiter, volume display and resume tasks must not run on a destroyed service.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Drives the virtual buttons. DOWN arms a drag, a long press and the floating menu; MOVE drags
   * the window and highlights menu items; UP decides between menu action, locked tap, saved move
   * and tap; CANCEL restores the view. Only ACTION_DOWN returns true, which keeps the gesture's
   * later events coming.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouch(View v, MotionEvent event) {
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(app, "FVBS " + "onTouch " + event.getAction());
    }
    float x;
    float y;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The stream is fixed at the start of the gesture; the long-press branch of ACTION_UP
        // later sends the level of this stream.
        settings.currentStream = AppUtils.getVolumeStream(audioManager, settings);
        if (settings.eventsLogbook) {
          AppUtils.appendLogbook(app, "FVBS " + "onTouch " + event.getAction());
        }
        firstMove = true;
        longPressed = false;
        moved = false;
        touchDownX = event.getX();
        touchDownY = event.getY();
        touching = true;
        touchDownTime = System.currentTimeMillis();
        isUpButton = v == upButton;
        isMuteButton = v == muteButton;
        longPressPending = settings.twoButtons && !isMuteButton;
        touchedView = null;
        int posX = 0;
        int posY = 0;
        // In free-move mode each button drags its own window; otherwise (also with only the mute
        // button, which updateVirtualButtons lays out grouped) the whole group in buttonsView
        // moves as one.
        if (settings.freeMoveButtons && !settings.onlyMuteButton && v != upButton) {
          if (v == muteButton) {
            touchedView = muteView;
            posX = settings.getXMove();
            posY = settings.getYMove();
          } else if (v == downButton) {
            touchedView = downView;
            posX = settings.getXDown();
            posY = settings.getYDown();
          }
        } else {
          touchedView = buttonsView;
          posX = settings.getX();
          posY = settings.getY();
        }
        if (touchedView != null) {
          viewX = posX;
          viewY = posY;
          // The touched view's measured size is cached in the settings, which isTouchInMenu uses as
          // the dragged rectangle.
          settings.touchedViewWidth = touchedView.getMeasuredWidth();
          settings.touchedViewHeight = touchedView.getMeasuredHeight();
          // startX and startY hold the clamped origin that drag offsets are added to in
          // moveTouchedView and when the position is saved on release.
          startX = clampSideX(posX, settings.anchorSideX);
          startY = clampSideY(posY, settings.anchorSideY);
        }
        if (longPressPending) {
          handler.postDelayed(repeatVolumeTask, settings.delayStartingMovementMs);
        }
        // The floating menu is inflated again on every touch-down, replacing any earlier one, and
        // is only shown for a licensed user with a valid licence.
        if (settings.licensed && settings.floatingMenu && LicenseChecker.isLicenseValid(app)) {
          removeFloatMenu();
          WindowManager.LayoutParams menuParams = createLayoutParams();
          LayoutInflater inflater =
              (LayoutInflater) app.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
          floatMenuLayout = (LinearLayout) inflater.inflate(R.layout.float_menu, null);
          floatMenuLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          settings.floatMenuWidth = floatMenuLayout.getMeasuredWidth();
          settings.floatMenuHeight = floatMenuLayout.getMeasuredHeight();
          // The menu is centred horizontally and placed one menu height above the bottom edge; its
          // geometry is kept in the floatMenu fields for the hit tests.
          settings.floatMenuX = settings.screenWidth / 2 - settings.floatMenuWidth / 2;
          settings.floatMenuY = settings.screenHeight - settings.floatMenuHeight - settings.floatMenuHeight;
          menuParams.x = settings.floatMenuX;
          menuParams.y = settings.floatMenuY;
          windowManager.addView(floatMenuLayout, menuParams);
        }
        // Every touch-down also checks the limiter, with UI refresh and immediate feedback.
        enforceVolumeLimit(true, true);
        return true;
      case MotionEvent.ACTION_MOVE:
        x = event.getRawX();
        y = event.getRawY();
        // The first move only rebases the start point to raw screen coordinates, since the DOWN
        // values were view-local; no drag happens on it.
        if (firstMove) {
          touchDownX = x;
          touchDownY = y;
          firstMove = false;
          if (settings.eventsLogbook) {
            AppUtils.appendLogbook(app, "FVBS " + "onTouch " + event.getAction());
          }
          return false;
        }
        int moveX = (int) (x - touchDownX);
        int moveY = (int) (y - touchDownY);
        if (touching) {
          moveTouchedView(moveX, moveY, false, false);
          // With slimButtonSize 120, a move of more than 60 px in either axis counts as a drag,
          // which cancels the pending long press.
          if (Math.abs(moveX) > settings.slimButtonSize / 2
              || Math.abs(moveY) > settings.slimButtonSize / 2) {
            longPressPending = false;
            if (!moved && settings.vibrateOnStartMoving) {
              vibrate(settings.vibrateOnStartMovingDelay);
            }
            moved = true;
          }
        }
        if (longPressPending) {
          // If the finger is still down past delayStartingMovementMs while a long press is armed,
          // the drag is abandoned and the buttons are re-laid out with snapping.
          if (touching && (System.currentTimeMillis() - touchDownTime) > settings.delayStartingMovementMs) {
            touching = false;
            layoutVirtualButtons(false);
          }
        } else if (settings.floatingMenu && floatMenuLayout != null) {
          if (isTouchInMenu()) {
            // Exactly one child, the one menuIndex picks, gets the button colour, and the others
            // become transparent.
            int menuItems = floatMenuLayout.getChildCount();
            int menuIndex = menuIndex();
            for (int i = 0; i < menuItems; i++) {
              floatMenuLayout.getChildAt(i).setBackgroundColor(
                  i == menuIndex ? settings.color : getResources().getColor(android.R.color.transparent));
            }
            settings.floatMenuHighlighted = true;
            return false;
          } else if (settings.floatMenuHighlighted) {
            int menuItems = floatMenuLayout.getChildCount();
            for (int i = 0; i < menuItems; i++) {
              floatMenuLayout.getChildAt(i).setBackgroundColor(
                  getResources().getColor(android.R.color.transparent));
            }
            settings.floatMenuHighlighted = false;
            return false;
          }
        }
        return false;
      case MotionEvent.ACTION_CANCEL:
        // Pending tap and repeat tasks are dropped, and a zero offset puts the dragged view back
        // at its clamped start position.
        handler.removeCallbacks(resetPressCountTask);
        handler.removeCallbacks(repeatVolumeTask);
        if (touching) {
          moveTouchedView(0, 0, false, false);
        }
        removeFloatMenu();
        touchedView = null;
        return false;
      case MotionEvent.ACTION_UP:
        if (settings.eventsLogbook) {
          AppUtils.appendLogbook(app, "FVBS " + "onTouch " + event.getAction());
        }
        if (longPressPending) {
          handler.removeCallbacks(repeatVolumeTask);
        }
        longPressPending = false;
        x = event.getRawX();
        y = event.getRawY();
        if (firstMove) {
          touchDownX = x;
          touchDownY = y;
        }
        // After auto-repeat, releasing the button re-sends the current level with playSound true,
        // which can show the native or bubble GUI, or toggles mute when the held button was mute.
        if (longPressed) {
          layoutVirtualButtons(false);
          if (!isMuteButton) {
            int streamType = settings.currentStream;
            int currentLevel = audioManager.getStreamVolume(streamType);
            updateAllVolume(streamType, currentLevel, 0, true, true, 6);
          } else {
            toggleMute(6);
          }
        } else {
          boolean singleTap;
          if (touching) {
            touching = false;
            // Dropping the button on the menu runs the item under it: settings opens the settings
            // screen, pause hides the views for hideButtonDurationMs, and the limiter item toggles
            // the limiter, saves it and enforces it at once.
            if (settings.floatingMenu && floatMenuLayout != null && isTouchInMenu()) {
              int menuIndex = menuIndex();
              int idx = floatMenuLayout.getChildAt(menuIndex).getId();
              if (R.id.ivSettings == idx) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
              } else if (R.id.ivPause == idx) {
                settings.paused = true;
                setViewsVisible(false);
                Toast.makeText(this, R.string.change_permission_volume_icon_will_appear_soon,
                    Toast.LENGTH_SHORT).show();
                handler.postDelayed(resumeBubbleTask, settings.hideButtonDurationMs);
              } else if (R.id.ivEnableLimiter == idx) {
                settings.volumeLimiter = !settings.volumeLimiter;
                Toast.makeText(this, settings.volumeLimiter ? R.string.enabled : R.string.disabled,
                    Toast.LENGTH_SHORT).show();
                settings.saveSettings();
                enforceVolumeLimit(true, true);
              }
              singleTap = false;
            } else if (settings.lockPosition) {
              moveTouchedView(0, 0, false, false);
              Toast.makeText(this, R.string.p_lock_position_title, Toast.LENGTH_SHORT).show();
              singleTap = true;
            } else if (moved || System.currentTimeMillis() - touchDownTime > settings.delayStartingMovementMs) {
              if (touchedView == buttonsView) {
                int newX = startX + (int) (x - touchDownX);
                int newY = startY + (int) (y - touchDownY);
                PreferenceManager.getDefaultSharedPreferences(settings.service).edit()
                    .putInt("y", newY).putInt("x", newX).commit();
              } else if (touchedView == muteView) {
                int newX = startX + (int) (x - touchDownX);
                int newY = startY + (int) (y - touchDownY);
                PreferenceManager.getDefaultSharedPreferences(settings.service).edit()
                    .putInt("ym", newY).putInt("xm", newX).commit();
              } else if (touchedView == downView) {
                int newX = startX + (int) (x - touchDownX);
                int newY = startY + (int) (y - touchDownY);
                PreferenceManager.getDefaultSharedPreferences(settings.service).edit()
                    .putInt("yd", newY).putInt("xd", newX).commit();
              }
              singleTap = false;
            } else {
              singleTap = true;
            }
            layoutVirtualButtons(false);
          } else {
            singleTap = true;
          }
          // A tap on up or down either acts at once or, with doubleClickMute, waits for a second
          // tap within doubleClickDelayMs that mutes instead; a tap on mute mutes directly.
          if (singleTap) {
            if (!isMuteButton) {
              if (!settings.doubleClickMute) {
                handleSingleTap();
              } else {
                pressCount++;
                if (pressCount == 1) {
                  handler.postDelayed(resetPressCountTask, settings.doubleClickDelayMs);
                } else if (pressCount == 2) {
                  pressCount = 0;
                  handler.removeCallbacks(resetPressCountTask);
                  toggleMute(6);
                }
              }
            } else {
              toggleMute(6);
            }
          }
        }
        removeFloatMenu();
        touchedView = null;
        return false;
      default:
        return false;
    }
  }

  /**
   * Writes the default positions: x 0 and y at mid-height, with the mute and down buttons stacked
   * below by buttonSize. The bubble is re-centred on its next show.
   */
  public void resetPositions() {
    bubblePositionUnset = true;
    int halfHeight = settings.screenHeight / 2;
    int halfWidth = settings.screenWidth / 2;
    settings.savePosition(0, halfHeight, 0, halfHeight + settings.buttonSize,
        0, halfHeight + settings.buttonSize + (settings.muteButton ? settings.buttonSize : 0), 0,
        halfWidth, 0, halfWidth + settings.slimButtonSize,
        0, halfWidth + settings.slimButtonSize + (settings.muteButton ? settings.slimButtonSize : 0));
    layoutVirtualButtons(false);
  }

  @SuppressLint("InflateParams")
  public void showBubble() {
    if (!settings.isLicensed()) {
      return;
    }
    WindowManager.LayoutParams bubbleParams = createLayoutParams();
    bubbleParams.width = Math.min(settings.screenWidth * 5 / 6, (int) (settings.density * 350.0F));
    bubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    if (bubblePositionUnset) {
      bubbleX = (settings.screenWidth - bubbleParams.width) / 2;
      bubbleY = settings.screenHeight / 2;
      bubblePositionUnset = false;
    }
    bubbleParams.x = bubbleX;
    bubbleParams.y = bubbleY;
    if (bubbleView == null) {
      LayoutInflater inflater =
          (LayoutInflater) app.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
      bubbleView = inflater.inflate(R.layout.volume_bubble, null);
      bubbleView.setOnTouchListener(bubbleTouchListener);
      windowManager.addView(bubbleView, bubbleParams);
    } else {
      windowManager.updateViewLayout(bubbleView, bubbleParams);
    }
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.RECTANGLE);
    background.setCornerRadius(AppUtils.dpToPx(10));
    background.setColor(settings.volumeGuiBgColor);
    background.setStroke(AppUtils.dpToPx(3), settings.volumeGuiBgbColor);
    bubbleView.setBackgroundDrawable(background);
    // The seek bar is set from the live level of the current stream; this setProgress has fromUser
    // false, so onProgressChanged does not send it back as a change.
    int currentLevel = audioManager.getStreamVolume(settings.currentStream);
    int maxLevel = audioManager.getStreamMaxVolume(settings.currentStream);
    SeekBar seekBar = bubbleView.findViewById(R.id.seekbar);
    seekBar.setMax(maxLevel);
    seekBar.setProgress(currentLevel);
    seekBar.setOnSeekBarChangeListener(this);
    ImageView icon = bubbleView.findViewById(R.id.ivVolume);
    icon.setImageBitmap(AppUtils.createTintedBitmap(this,
        AppUtils.getAudioIconResource(settings.currentStream), Color.BLACK, 255));
  }

  /**
   * Reads the current stream and level fresh and refreshes all displays with timing 0 without
   * setting the volume, then lets scheduleShowVolume queue again.
   */
  public final void syncVolume() {
    int streamType = AppUtils.getVolumeStream(audioManager, settings);
    int currentLevel = audioManager.getStreamVolume(streamType);
    int maxLevel = audioManager.getStreamMaxVolume(streamType);
    updateAllVolumeExceptMobile(streamType, currentLevel, maxLevel, 0);
    volumeScheduled = false;
  }

  /**
   * Builds the notification for a stream level and posts it with notify on every call, so every
   * display refresh also reposts it. It returns null only when notifications are off below API 26.
   */
  public Notification createNotification(final int streamType, final int currentVolume,
      final int maxVolume) {
    if (!settings.showNotification && !AppUtils.hasApi26) {
      return null;
    }
    int streamIcon = AppUtils.getAudioIconResource(streamType);
    // The percentage is rounded to nearest: a level of 7 of 15 gives (7 + 700) / 15 = 47, and 0
    // maps to the off icon.
    int percentage = (maxVolume / 2 + currentVolume * 100) / maxVolume;
    if (settings.showNotificationIcons) {
      notificationIcon = R.drawable.empty;
    } else if (settings.showNotificationTop) {
      if (percentage <= 0) {
        notificationIcon = R.drawable.ic_volume_off;
      } else if (percentage <= 33) {
        notificationIcon = R.drawable.ic_volume_low;
      } else if (percentage <= 67) {
        notificationIcon = R.drawable.ic_volume_med;
      } else {
        notificationIcon = R.drawable.ic_volume_hi;
      }
    } else {
      notificationIcon = R.drawable.ic_volume_hi;
    }
    RemoteViews contentView;
    // The custom layouts need the EULA, one of the two custom styles and logEnabled; otherwise the
    // simple text layout is used.
    if (settings.eulaAccepted
        && (settings.showButtonsNotification || settings.showBarNotification)
        && AppUtils.logEnabled) {
      // With notificationEColor off and buttons shown, the notification takes the buttons'
      // colours; otherwise it uses its own colour settings.
      int transparency = !settings.notificationEColor && settings.showButtons
          ? settings.transparency : settings.notificationTransparency;
      int color = !settings.notificationEColor && settings.showButtons ? settings.color
          : settings.notificationColor;
      int bgColor = !settings.notificationEColor && settings.showButtons ? settings.bgColor
          : settings.notificationBgColor;
      if (settings.showButtonsNotification) {
        // notificationLevelPos 1 puts the level text and icon on the left, 2 on the right, and any
        // other value shows neither.
        int leftPercent = settings.notificationLevelPos == 1 ? 1 : 0;
        int rightPercent = settings.notificationLevelPos == 2 ? 1 : 0;
        contentView = new RemoteViews(getPackageName(), R.layout.notification);
        contentView.setImageViewBitmap(R.id.bg,
            AppUtils.createTintedBitmap(this, R.drawable.blank, bgColor, 255));
        contentView.setOnClickPendingIntent(R.id.muteButton,
            AppUtils.createServicePendingIntent(app, 4, "NM", VIS.class));
        contentView.setOnClickPendingIntent(R.id.downButton,
            AppUtils.createServicePendingIntent(app, 3, "ND", VIS.class));
        contentView.setOnClickPendingIntent(R.id.upButton,
            AppUtils.createServicePendingIntent(app, 2, "NU", VIS.class));
        contentView.setImageViewBitmap(R.id.muteButton,
            AppUtils.createTintedBitmap(this, R.drawable.ic_volume_off_white, color, transparency));
        contentView.setImageViewBitmap(R.id.downButton, AppUtils
            .createTintedBitmap(this, R.drawable.ic_volume_down_white, color, transparency));
        contentView.setImageViewBitmap(R.id.upButton,
            AppUtils.createTintedBitmap(this, R.drawable.ic_volume_up_white, color, transparency));
        if (leftPercent != 0 || rightPercent != 0) {
          int controlId = leftPercent != 0 ? R.id.tvlPercent : R.id.tvrPercent;
          contentView.setOnClickPendingIntent(controlId,
              AppUtils.createServicePendingIntent(app, 1, "NV", VIS.class));
          if (settings.showVolumeInPercentage) {
            contentView.setTextViewText(controlId, getString(R.string.volume_n, percentage));
          } else {
            contentView.setTextViewText(controlId,
                getString(R.string.volume__n, currentVolume, maxVolume));
          }
          contentView.setTextColor(controlId, color);
          int barId = leftPercent != 0 ? R.id.blVolume : R.id.brVolume;
          contentView.setViewVisibility(barId,
              settings.showVolumeTypeNotification ? View.VISIBLE : View.GONE);
          if (settings.showVolumeTypeNotification) {
            contentView.setImageViewBitmap(barId,
                AppUtils.createTintedBitmap(this, streamIcon, color, transparency));
            contentView.setOnClickPendingIntent(barId,
                AppUtils.createServicePendingIntent(app, 1, "NV", VIS.class));
          }
          contentView.setViewVisibility(
              leftPercent != 0 ? R.id.llVolume : R.id.lrVolume, View.VISIBLE);
        }
      } else {
        int backgroundColor = settings.notificationColor1;
        contentView = new RemoteViews(getPackageName(), R.layout.notification_bar);
        contentView.setOnClickPendingIntent(R.id.bar_level_0,
            AppUtils.createServicePendingIntent(app, 1, "NV", VIS.class));
        contentView.setImageViewBitmap(R.id.bar_level_0,
            AppUtils.createTintedBitmap(this, streamIcon, color, transparency));
        // Level i stays visible only for i <= maxVolume, tapping it sends "NV<i>", and it is
        // filled when i <= currentVolume: with a maximum of 15 and a level of 7, levels 0–7 get
        // color, 8–15 get backgroundColor and higher ids are hidden.
        for (int i = 0; i < BarResIds.levelImageIds.length; i++) {
          if (i > maxVolume) {
            contentView.setViewVisibility(BarResIds.levelViewIds[i], View.GONE);
          } else {
            contentView.setViewVisibility(BarResIds.levelViewIds[i], View.VISIBLE);
            contentView.setOnClickPendingIntent(BarResIds.levelImageIds[i],
                AppUtils.createServicePendingIntent(app, 5, "NV" + Integer.toString(i), VIS.class));
            contentView.setImageViewBitmap(BarResIds.levelImageIds[i],
                AppUtils.createTintedBitmap(this, R.drawable.ic_audio_bar,
                    i <= currentVolume ? color : backgroundColor, transparency));
          }
        }
        contentView.setImageViewBitmap(R.id.bg,
            AppUtils.createTintedBitmap(this, R.drawable.blank, bgColor, 255));
      }
    } else {
      contentView = new RemoteViews(getPackageName(), R.layout.notification_simple);
      if (settings.showVolumeInPercentage) {
        contentView.setTextViewText(R.id.tvPercent, getString(R.string.volume_, percentage));
      } else {
        contentView.setTextViewText(R.id.tvPercent,
            getString(R.string.volume__, currentVolume, maxVolume));
      }
    }
    String appName = getString(R.string.volume);
    Notification notification;
    // The when time is moved an hour ahead with showNotificationTop and an hour back otherwise;
    // setShowWhen(false) keeps it from being shown.
    long notificationTime =
        System.currentTimeMillis() + (settings.showNotificationTop ? 3600000 : -3600000);
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (AppUtils.hasApi26) {
      String channelId = appName;
      NotificationChannel channel =
          new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(appName);
      notificationManager.createNotificationChannel(channel);
      Notification.Builder builder =
          new Notification.Builder(this, channelId).setSmallIcon(notificationIcon)
              .setCustomContentView(contentView).setCustomBigContentView(contentView)
              .setWhen(notificationTime).setShowWhen(false).setAutoCancel(false)
              .setLocalOnly(true).setOngoing(true).setOnlyAlertOnce(true);
      builder.setPriority(Notification.PRIORITY_MIN)
      .setVisibility(Notification.VISIBILITY_PUBLIC);
      notification = builder.build();
      // Dismissing the notification sends "NL", which commandReceiver handles.
      notification.deleteIntent = AppUtils.createServicePendingIntent(app, 1, "NL", VIS.class);
    } else {
      notification = new Notification(notificationIcon, appName, notificationTime);
      notification.contentView = contentView;
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE
          | Notification.FLAG_NO_CLEAR;
    }
    if (settings.notificationMinPriority && AppUtils.hasApi16) {
      notification.priority = Notification.PRIORITY_MIN;
    }
    if (AppUtils.hasApi22) {
      notification.visibility = Notification.VISIBILITY_PUBLIC;
    }
    // Tapping the notification body asks for the volume GUI, except with an accepted bar
    // notification, whose level items carry their own taps.
    if (!settings.eulaAccepted || !settings.showBarNotification) {
      notification.contentIntent = AppUtils.createServicePendingIntent(app, 1, "NV", VIS.class);
    }
    notificationManager.notify(NOTIFICATION_ID, notification);
    return notification;
  }

  @SuppressLint("RtlHardcoded")
  public static WindowManager.LayoutParams createLayoutParams() {
    WindowManager.LayoutParams params;
    if (AppUtils.hasApi26) {
      int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      params = new WindowManager.LayoutParams(1, 1, type,
          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
    } else {
      params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
    params.format = PixelFormat.RGBA_8888;
    params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    return params;
  }

  /**
   * Sends the "activity" broadcast with the "cc" and "cp" extras that onActivityChanged reads.
   */
  public static void broadcastActivity(final Context c, final CharSequence name,
      final CharSequence packageName) {
    LocalBroadcaster.getInstance(c).sendBroadcast(
        new Intent("activity").putExtra("cc", name).putExtra("cp", packageName));
  }

  public static boolean isRunning(final Context c) {
    return AppUtils.isServiceRunning(c, FVBS.class);
  }

  /**
   * Starts the service when VolumeSettings says it is needed (as a foreground service on API 26+),
   * optionally stops it otherwise, and returns whether it was needed.
   */
  public static boolean startIfEnabled(Context context, boolean stopIfDisabled) {
    boolean serviceNeeded = VolumeSettings.isServiceNeeded(context);
    if (serviceNeeded) {
      if (AppUtils.hasApi26) {
        context.startForegroundService(new Intent(context, FVBS.class));
      } else {
        startService(context);
      }
    } else if (stopIfDisabled) {
      context.stopService(new Intent(context, FVBS.class));
    }
    return serviceNeeded;
  }

  public static void startService(final Context c) {
    if (AppUtils.hasApi26) {
      c.startForegroundService(new Intent(c.getApplicationContext(), FVBS.class));
    } else {
      c.startService(new Intent(c.getApplicationContext(), FVBS.class));
    }
  }

  public void updateAppWidgets() {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    int[] widgetIds = appWidgetManager
        .getAppWidgetIds(new ComponentName(app, AppWidget.class));
    for (int id : widgetIds) {
      AppWidget.updateWidget(app, appWidgetManager, id);
    }
  }

  /**
   * Keeps the bubble fully on screen: with width 1080 and a 900 px bubble, 300 clamps to 180 and
   * -20 to 0.
   */
  public final int clampBubbleX(int rawX) {
    int width = bubbleView != null ? bubbleView.getWidth() : 0;
    int maxX = settings.screenWidth - width;
    return rawX > maxX ? maxX : rawX < 0 ? 0 : rawX;
  }

  /**
   * With snapLeft the button jumps to the nearer edge: for width 1080 and slim 120, x = 400 gives
   * 0 and 600 gives 960. Without it x is only bounded: 1000 gives 960, -5 gives 0.
   */
  public final int clampSideX(int rawX, boolean snapLeft) {
    if (rawX < 0) {
      return 0;
    }
    int width = settings.screenWidth;
    int maxX = width - settings.slimButtonSize;
    if (snapLeft) {
      return rawX < width / 2 ? 0 : maxX;
    }
    return rawX > maxX ? maxX : rawX;
  }

  /**
   * Moves the bubble to a clamped position and returns the params it applied, or null when no
   * bubble is shown; the caller stores the clamped values.
   */
  public final WindowManager.LayoutParams updateBubbleLayout(int x, int y) {
    if (bubbleView != null) {
      WindowManager.LayoutParams params = createLayoutParams();
      params.width = Math.min(settings.screenWidth * 5 / 6, (int) (settings.density * 350.0F));
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      params.x = clampBubbleX(x);
      params.y = clampBubbleY(y);
      windowManager.updateViewLayout(bubbleView, params);
      return params;
    }
    return null;
  }

  /**
   * The listener is detached as well so a removed bubble no longer drives volume changes through
   * onProgressChanged.
   */
  public final void removeBubble() {
    if (bubbleView != null) {
      windowManager.removeView(bubbleView);
      SeekBar seekbar =
          bubbleView.findViewById(R.id.seekbar);
      seekbar.setOnSeekBarChangeListener(null);
      bubbleView = null;
    }
  }

  /**
   * Refreshes side bar, notification, widgets, wear store and the "volume_gui" broadcast without
   * touching the system volume. Timing 1 skips the wear refresh and 3 skips the broadcast; any
   * error is logged and reported, not thrown.
   */
  public final void updateAllVolumeExceptMobile(final int streamType, int volumeLevel, int volumeCap,
      final int timingMode) {
    try {
      updateSideBarLevel(volumeLevel, volumeCap);
      createNotification(streamType, volumeLevel, volumeCap);
      updateAppWidgets();
      if (settings.wearEnabled && 1 != timingMode) {
        onVolumeChanged(settings.currentStream, volumeLevel, volumeCap);
      }
      if (3 != timingMode) {
        LocalBroadcaster.getInstance(this).sendBroadcast(
            new Intent("volume_gui").putExtra("v", volumeLevel).putExtra("m", volumeCap));
      }
    } catch (Throwable e) {
      String message = "updateAllVolumeExceptMobile v " + volumeLevel + "/" + volumeCap
          + " s " + timingMode + " error";
      Log.d(TAG, message, e);
      app.reportError(message, e);
      if (settings.eventsLogbook) {
        AppUtils.appendLogbookError(app, message, e);
      }
    }
  }

  /**
   * Synchronized so requests from receivers, touch and the phone listener apply one at a time. A
   * volumeCap of 0 or less means the stream maximum. A level below 0 or above the cap is ignored,
   * as when down is pressed at 0 (giving -1).
   */
  public synchronized void updateAllVolume(final int streamType, int volumeLevel, int volumeCap,
      final boolean playSound, boolean forceUpdate, final int timingMode) {
    try {
      int systemMax = audioManager.getStreamMaxVolume(streamType);
      if (volumeCap <= 0) {
        volumeCap = systemMax;
      }
      // With the limiter on for music, a request above the limit is lowered at once, for example
      // limit 8 and request 12 gives 8. Feedback is given, a recheck is scheduled, and forceUpdate
      // makes the rest still apply and display 8.
      if (settings.volumeLimiter && streamType == AudioManager.STREAM_MUSIC) {
        if (settings.volumeLimit > 0 && volumeLevel > settings.volumeLimit) {
          volumeLevel = settings.volumeLimit;
          if (settings.eventsLogbook) {
            AppUtils.appendLogbookValues(app, "VL1", settings.volumeLimit, volumeLevel, volumeCap);
          }
          audioManager.setStreamVolume(streamType, volumeLevel, 0);
          if (settings.volumeLimiterVibrate) {
            vibrate(settings.volumeLimiterVibrateDelay);
          }
          if (settings.volumeLimiterShowMessage) {
            Toast.makeText(this, R.string.volume_limited, Toast.LENGTH_SHORT).show();
          }
          handler.postDelayed(limitVolumeTask, settings.volumeLimiterRateMs);
          forceUpdate = true;
        }
      }
      // Without forceUpdate the volume is only set when it differs from the live level and the cap
      // is the real maximum, so a level measured on another scale is not applied.
      if (volumeLevel >= 0
          && volumeLevel <= volumeCap
          && (forceUpdate
          || (audioManager.getStreamVolume(streamType) != volumeLevel && volumeCap == systemMax))) {
        try {
          // Passing FLAG_SHOW_UI only when sound is wanted and the native GUI is chosen shows the
          // system panel; otherwise the change is silent and the bubble may be shown instead.
          int playFlags = playSound && settings.showGuiOnVolumeChanges && settings.nativeGui
              ? AudioManager.FLAG_SHOW_UI : AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
          audioManager.setStreamVolume(streamType, volumeLevel, playFlags);
          if (settings.vibrateOnChangeVolume && timingMode == 6) {
            vibrate(settings.vibrateOnChangeVolumeDelay);
          } else if (settings.notificationVibrate && timingMode == 5) {
            vibrate(settings.notificationVibrateDelay);
          }
          if (playSound && settings.showMyGuiOvc && !settings.nativeGui) {
            showBubble();
          }
          updateAllVolumeExceptMobile(streamType, volumeLevel, volumeCap, timingMode);
        } catch (Throwable e) {
          Log.e(TAG, "updateAllVolume error", e);
          app.reportError("updateAllVolume error", e);
        }
      }
    } catch (Throwable t) {
      Log.e(TAG, "updateAllVolume", t);
      app.reportError("updateAllVolume error", t);
      AppUtils.appendLogbookError(app, "FVBS " + "updateAllVolume error", t);
    }
  }

  // moves the touched button view by the given offset from its start position
  public final void moveTouchedView(int offsetX, int offsetY, boolean snapLeft, boolean snapTop) {
    // Snapping is off while dragging, and viewX/viewY are updated so the menu hit tests follow the
    // finger.
    WindowManager.LayoutParams params = createLayoutParams();
    viewX = clampSideX(startX + offsetX, snapLeft);
    viewY = clampSideY(startY + offsetY, snapTop);
    params.x = viewX;
    params.y = viewY;
    windowManager.updateViewLayout(touchedView, params);
  }

  /**
   * The step is relative to the live level, and forceUpdate is false, so a result outside 0..max
   * is simply not applied.
   */
  public void changeVolumeBy(final int delta, final boolean showGUI, final int timingMode) {
    int currentStream = AppUtils.getVolumeStream(audioManager, settings);
    updateAllVolume(currentStream, audioManager.getStreamVolume(currentStream) + delta, 0, showGUI,
        false, timingMode);
  }

  /**
   * Drags the bubble only after volumeGuiMoveDelayMs since touch-down, so quick touches reach the
   * seek bar without moving the window. bubbleX/Y are committed only on ACTION_UP, and every move
   * is measured from the committed position.
   */
  public final void onTouchBubble(final MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        dragStartTime = System.currentTimeMillis();
        dragStart = true;
        break;
      case MotionEvent.ACTION_MOVE:
        if (dragStart) {
          dragStartX = event.getRawX();
          dragStartY = event.getRawY();
          dragStart = false;
        } else if (System.currentTimeMillis() - dragStartTime > settings.volumeGuiMoveDelayMs) {
          int x = bubbleX + (int) (event.getRawX() - dragStartX);
          int y = bubbleY + (int) (event.getRawY() - dragStartY);
          updateBubbleLayout(x, y);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        removeBubble();
        break;
      case MotionEvent.ACTION_UP:
        // Without a move the drag starts here, so a stale start from an earlier drag is not used.
        if (dragStart) {
          dragStartX = event.getRawX();
          dragStartY = event.getRawY();
        }
        if (System.currentTimeMillis() - dragStartTime > settings.volumeGuiMoveDelayMs) {
          int x = bubbleX + (int) (event.getRawX() - dragStartX);
          int y = bubbleY + (int) (event.getRawY() - dragStartY);
          WindowManager.LayoutParams params = updateBubbleLayout(x, y);
          if (params != null) {
            bubbleX = params.x;
            bubbleY = params.y;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reacts to a preference change. x and y (written at the end of a drag) are ignored, and every
   * other key first reloads the views. Notification-appearance keys rebuild the notification
   * directly below API 24, and from API 24 they, like the notification layout keys, drop it and
   * rebuild it as foreground. Other keys handle whitelist, wear and button layout and return.
   */
  public void onPreferenceKeyChanged(final String key) {
    if ("x".equals(key) || "y".equals(key)) {
      return;
    }
    reloadViews();
    if (key.equals("show_notification")) {
      if (!settings.showNotification) {
        hideNotification();
        return;
      }
    } else {
      boolean notificationColorKey = key.equals("e_n_color")
          || key.equals("show_buttons")
          || key.equals("notification_min_priority")
          || (!settings.notificationEColor && (key.equals("color") || key.equals("transparency")))
          || ((settings.notificationEColor || !settings.showButtons)
          && (key.equals("n_color") || key.equals("n_bg_color") || key.equals("n_transparency")));
      if (notificationColorKey) {
        if (!AppUtils.hasApi24) {
          buildNotification();
          return;
        }
      } else if (!key.equals("show_buttons_notification")
          && !key.equals("show_notification_top")
          && !key.equals("show_notification_icons")
          && !key.equals("n_level_pos")
          && !key.equals("show_volume_in_percentage")) {
        if (key.equals("eula_accepted")) {
          reloadViews();
          return;
        } else if (key.equals("whitelist")) {
          if (!settings.autoShowVolumeIcon) {
            setViewsVisible(true);
            settings.homeAppInFront = false;
          }
          return;
        } else if ("e_wear".equals(key)) {
          updateWearHelper();
          return;
        } else {
          if (!("e_wr_color".equals(key) || "wr_color".equals(key) || "wr_bg_color".equals(key))) {
            // A change to free-move layout, or to the mute button in that layout, needs different
            // inflated views, so the buttons are removed and rebuilt; updateVirtualButtons only
            // inflates when none exist.
            if ("free_move_buttons".equals(key) || ("mute_button".equals(key) && settings.freeMoveButtons)) {
              removeVirtualButtons();
              updateVirtualButtons();
              return;
            }
            return;
          }
          showNotificationHelper();
          return;
        }
      }
      hideNotification();
    }
    refreshForeground();
  }

  /**
   * GONE keeps the windows attached, so making them visible again needs no new addView.
   */
  public void setViewsVisible(boolean visible) {
    int viewVisibility = visible ? View.VISIBLE : View.GONE;
    if (buttonsView != null) {
      buttonsView.setVisibility(viewVisibility);
    }
    if (muteView != null) {
      muteView.setVisibility(viewVisibility);
    }
    if (downView != null) {
      downView.setVisibility(viewVisibility);
    }
    if (sideBarView != null) {
      sideBarView.setVisibility(viewVisibility);
    }
  }

  /**
   * Applies the limiter to the music stream only. Above the limit it sets the limit, gives
   * feedback now or defers it through limitPending, optionally refreshes the displays when music
   * is the active stream, and reschedules limitVolumeTask, which replaces any pending one. At or
   * below the limit, or with a limit of 0, nothing happens.
   */
  public final void enforceVolumeLimit(boolean updateUi, boolean playSound) {
    if (!settings.volumeLimiter) {
      return;
    }
    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    if (settings.volumeLimit <= 0 || currentVolume <= settings.volumeLimit) {
      return;
    }
    if (settings.eventsLogbook) {
      AppUtils.appendLogbookValues(app, "VL2", settings.volumeLimit, currentVolume, maxVolume);
    }
    currentVolume = settings.volumeLimit;
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    if (playSound) {
      if (settings.volumeLimiterVibrate) {
        vibrate(settings.volumeLimiterVibrateDelay);
      }
      if (settings.volumeLimiterShowMessage) {
        Toast.makeText(this, R.string.volume_limited, Toast.LENGTH_SHORT).show();
      }
    } else {
      // A system volume change leaves the notice to the scheduled showVolumeTask.
      limitPending = true;
    }
    if (updateUi && AppUtils.getVolumeStream(audioManager, settings) == AudioManager.STREAM_MUSIC) {
      updateAllVolumeExceptMobile(AudioManager.STREAM_MUSIC, currentVolume, maxVolume, 0);
    }
    handler.removeCallbacks(limitVolumeTask);
    handler.postDelayed(limitVolumeTask, settings.volumeLimiterRateMs);
  }

  /**
   * Keeps the bubble's top within 0..screenHeight minus its height, like clampBubbleX.
   */
  public final int clampBubbleY(int rawY) {
    int height = bubbleView != null ? bubbleView.getHeight() : 0;
    int maxY = settings.screenHeight - height;
    return rawY > maxY ? maxY : rawY < 0 ? 0 : rawY;
  }

  /**
   * The lowest allowed y leaves room for the button, 25 dp and half a button with two buttons:
   * height 1920, button 150, density 3 gives 1920 - 150 - 75 - 75 = 1620. With snapTop the button
   * goes to 0 above mid-screen and to that bottom limit below it.
   */
  public final int clampSideY(int rawY, boolean snapTop) {
    if (rawY < 0) {
      return 0;
    }
    int height = settings.screenHeight;
    int maxY = (int) (height - settings.buttonSize - settings.density * 25.0F
        - (settings.twoButtons ? settings.buttonSize / 2 : 0));
    if (snapTop) {
      return rawY < settings.screenHeight / 2 ? 0 : maxY;
    }
    return rawY > maxY ? maxY : rawY;
  }

  /**
   * Removes the buttons in both layouts: the grouped layout has only buttonsView, while free-move
   * also has downView and possibly muteView. Listeners are detached before the windows are
   * removed.
   */
  public final void removeVirtualButtons() {
    if (upButton != null) {
      upButton.setOnTouchListener(null);
      upButton = null;
    }
    if (downButton != null) {
      downButton.setOnTouchListener(null);
      downButton = null;
    }
    if (muteButton != null) {
      muteButton.setOnTouchListener(null);
      muteButton = null;
    }
    if (buttonsView != null) {
      windowManager.removeView(buttonsView);
      buttonsView = null;
    }
    if (downView != null) {
      windowManager.removeView(downView);
      downView = null;
    }
    if (muteView != null) {
      windowManager.removeView(muteView);
      muteView = null;
    }
  }

  /**
   * Shows the live level of the given stream without changing it.
   */
  public final void updateCurrentVolume(int streamType, int timingMode) {
    int currentLevel = audioManager.getStreamVolume(streamType);
    int maxLevel = audioManager.getStreamMaxVolume(streamType);
    updateAllVolumeExceptMobile(streamType, currentLevel, maxLevel, timingMode);
  }

  public void onVolumeChanged(int streamType, int volume, int maxVolume) {
    if (wearHelper != null) {
      wearHelper.refresh();
    }
  }

  /**
   * Styles and places the buttons that exist: sizes, colour, alpha, background and image. It then
   * places each window at its saved position, adding them when firstLayout is true and updating
   * them otherwise. Without showButtons, views or a valid licence it removes the buttons instead.
   */
  public final void layoutVirtualButtons(boolean firstLayout) {
    if (!settings.showButtons) {
      removeVirtualButtons();
      return;
    }
    if (!settings.licensed || buttonsView == null || !LicenseChecker.isLicenseValid(app)) {
      removeVirtualButtons();
      return;
    }
    boolean snapLeft = !touching && settings.anchorSideX;
    boolean snapTop = !touching && settings.anchorSideY;
    ViewGroup.LayoutParams upParams = upButton.getLayoutParams();
    upParams.width = settings.slimButtonSize;
    upParams.height = settings.buttonSize;
    upButton.setLayoutParams(upParams);
    ViewGroup.LayoutParams downParams = downButton.getLayoutParams();
    downParams.width = settings.slimButtonSize;
    downParams.height = settings.buttonSize;
    downButton.setLayoutParams(downParams);
    if (muteButton != null) {
      ViewGroup.LayoutParams muteParams = muteButton.getLayoutParams();
      muteParams.width = settings.slimButtonSize;
      muteParams.height = settings.buttonSize;
      muteButton.setLayoutParams(muteParams);
    }
    int color = settings.color;
    int bgAlpha = settings.transparency;
    // Alpha comes from transparency, or is 0 when the coloured background is used alone, so only
    // the background drawable shows.
    if (settings.bgeColor && settings.bgOnly) {
      bgAlpha = 0;
    }
    // The colour is rebuilt from its RGB parts so the filter is opaque and transparency comes only
    // from setAlpha.
    color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    // With only a mute button and one button, up is hidden and mute is shown; down is shown only
    // with two buttons.
    boolean onlyMutePlacement = settings.onlyMuteButton && !settings.twoButtons;
    upButton.setVisibility(onlyMutePlacement ? View.GONE : View.VISIBLE);
    upButton.setColorFilter(color);
    upButton.setAlpha(bgAlpha);
    if (settings.bgeColor) {
      upButton.setBackgroundDrawable(settings.bubbleDrawable);
    } else {
      upButton.setBackgroundColor(Color.TRANSPARENT);
    }
    downButton.setVisibility(settings.twoButtons ? View.VISIBLE : View.GONE);
    downButton.setColorFilter(color);
    downButton.setAlpha(bgAlpha);
    if (settings.bgeColor) {
      downButton.setBackgroundDrawable(settings.bubbleDrawable);
    } else {
      downButton.setBackgroundColor(Color.TRANSPARENT);
    }
    if (muteButton != null) {
      muteButton.setVisibility(settings.muteButton || onlyMutePlacement ? View.VISIBLE : View.GONE);
      muteButton.setColorFilter(color);
      muteButton.setAlpha(bgAlpha);
      if (settings.bgeColor) {
        muteButton.setBackgroundDrawable(settings.bubbleDrawable);
      } else {
        muteButton.setBackgroundColor(Color.TRANSPARENT);
      }
    }
    if (!settings.fullButtonImages) {
      upButton.setImageResource(R.drawable.ic_volume_up_white);
      upButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      downButton.setImageResource(R.drawable.ic_volume_down_white);
      downButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      if (muteButton != null) {
        muteButton.setImageResource(R.drawable.ic_volume_off_white);
        muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      }
    } else {
      upButton.setImageResource(settings.twoButtons ? R.drawable.btn_plus_full1 : R.drawable.ic_volume_mute_white);
      upButton.setScaleType(ImageView.ScaleType.FIT_XY);
      downButton.setImageResource(R.drawable.btn_minus_full1);
      downButton.setScaleType(ImageView.ScaleType.FIT_XY);
      if (muteButton != null) {
        muteButton.setImageResource(R.drawable.btn_off_full1);
        muteButton.setScaleType(ImageView.ScaleType.FIT_XY);
      }
    }
    int upX = settings.getX();
    int upY = settings.getY();
    WindowManager.LayoutParams params = createLayoutParams();
    params.x = clampSideX(upX, snapLeft);
    params.y = clampSideY(upY, snapTop);
    if (firstLayout) {
      windowManager.addView(buttonsView, params);
      if (muteView != null) {
        int muteX = settings.getXMove();
        int muteY = settings.getYMove();
        params.x = clampSideX(muteX, snapLeft);
        params.y = clampSideY(muteY, snapTop);
        windowManager.addView(muteView, params);
      }
      if (downView != null) {
        int downX = settings.getXDown();
        int downY = settings.getYDown();
        params.x = clampSideX(downX, snapLeft);
        params.y = clampSideY(downY, snapTop);
        windowManager.addView(downView, params);
      }
    } else {
      windowManager.updateViewLayout(buttonsView, params);
      if (muteView != null) {
        int muteX = settings.getXMove();
        int muteY = settings.getYMove();
        params.x = clampSideX(muteX, snapLeft);
        params.y = clampSideY(muteY, snapTop);
        windowManager.updateViewLayout(muteView, params);
      }
      if (downView != null) {
        int downX = settings.getXDown();
        int downY = settings.getYDown();
        params.x = clampSideX(downX, snapLeft);
        params.y = clampSideY(downY, snapTop);
        windowManager.updateViewLayout(downView, params);
      }
    }
  }

  /**
   * Maps a touch on the side bar to a level. A vertical bar (position below 2) has 100% at the
   * top: with top 400, height 800 and raw y 600 it gives 100 - 25 = 75. A horizontal bar grows to
   * the right: left 100, width 500, raw x 350 gives 50. Positions past an end clamp to 0 or 100.
   */
  public final boolean onTouchSideBar(final MotionEvent event) {
    boolean released;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        settings.currentStream = AppUtils.getVolumeStream(audioManager, settings);
        enforceVolumeLimit(true, true);
        return true;
      case MotionEvent.ACTION_UP:
        released = true;
        break;
      case MotionEvent.ACTION_MOVE:
        released = false;
        break;
      case MotionEvent.ACTION_CANCEL:
        // On cancel the bar shows the real level again, or with sidebarAlwaysChange the current
        // level is re-sent.
        int streamVolume = audioManager.getStreamVolume(settings.currentStream);
        if (settings.sidebarAlwaysChange) {
          updateAllVolume(settings.currentStream, streamVolume, 0, settings.showGuiOnVolumeChanges,
              false, 0);
          return false;
        }
        updateSideBarLevel(streamVolume * 100 / audioManager.getStreamMaxVolume(settings.currentStream),
            100);
        return false;
      default:
        return false;
    }
    int percent;
    if (settings.sidebarPosition < 2) {
      // vertical bar: the top edge is 100%
      float rawY = event.getRawY();
      int top = settings.sidebarY;
      int height = settings.sidebarHeight;
      if (rawY < top) {
        percent = 100;
      } else if (!(rawY > top + height)) {
        percent = 100 - (int) ((rawY - top) * 100.0F / height);
      } else {
        percent = 0;
      }
    } else {
      float rawX = event.getRawX();
      int left = settings.sidebarX;
      int width = settings.sidebarWidth;
      if (!(rawX < left)) {
        if (rawX > left + width) {
          percent = 100;
        } else {
          percent = (int) ((rawX - left) * 100.0F / width);
        }
      } else {
        percent = 0;
      }
    }
    // Unless sidebarAlwaysChange is on, moves only preview the level on the bar and the volume is
    // set on release.
    if (!settings.sidebarAlwaysChange && !released) {
      updateSideBarLevel(percent, 100);
      return false;
    }
    int maxVolume = audioManager.getStreamMaxVolume(settings.currentStream);
    // The percentage is scaled to the stream range with integer division: 75% of 15 gives 11.
    int volume = percent * maxVolume / 100;
    Log.e(TAG, "onTouchFloatSideBar " + volume + " " + maxVolume);
    // The limit is applied here too, but feedback comes only on release so that a drag does not
    // vibrate on every move.
    if (settings.currentStream == AudioManager.STREAM_MUSIC && settings.volumeLimiter) {
      if (settings.volumeLimit > 0 && volume > settings.volumeLimit) {
        if (settings.eventsLogbook) {
          AppUtils.appendLogbookValues(app, "VL3", settings.volumeLimit, volume, maxVolume);
        }
        volume = settings.volumeLimit;
        if (released) {
          if (settings.volumeLimiterVibrate) {
            vibrate(settings.volumeLimiterVibrateDelay);
          }
          if (settings.volumeLimiterShowMessage) {
            Toast.makeText(this, R.string.volume_limited, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
    updateAllVolume(settings.currentStream, volume, maxVolume, settings.showGuiOnVolumeChanges, false, 0);
    return false;
  }

  public final void removeSideBar() {
    if (sideBarImage != null) {
      sideBarImage.setOnTouchListener(null);
      sideBarImage = null;
    }
    if (sideBarView != null) {
      windowManager.removeView(sideBarView);
      sideBarView = null;
    }
  }

  /**
   * Muting saves the level and sets 0; unmuting restores the saved level or, if none was saved,
   * the maximum: level 6 mutes and saves 6, the next call restores 6.
   */
  public void toggleMute(final int timingMode) {
    int streamType = AppUtils.getVolumeStream(audioManager, settings);
    int currentVolume = audioManager.getStreamVolume(streamType);
    int targetVolume;
    if (currentVolume == 0) {
      targetVolume = savedVolume > 0 ? savedVolume : audioManager.getStreamMaxVolume(streamType);
    } else {
      savedVolume = currentVolume;
      targetVolume = 0;
    }
    updateAllVolume(streamType, targetVolume, 0, true, false, timingMode);
  }

  /**
   * Sets a music level measured on the scale max, with timing 8.
   */
  public void showVolumeLevel(final int value, final int max) {
    updateAllVolume(AudioManager.STREAM_MUSIC, value, max, false, false, 8);
  }

  public final void removeFloatMenu() {
    if (floatMenuLayout != null) {
      windowManager.removeView(floatMenuLayout);
      floatMenuLayout = null;
    }
  }

  public final void vibrate(final int millis) {
    Vibrator vibrator = (Vibrator) app.getSystemService(VIBRATOR_SERVICE);
    vibrator.vibrate(millis);
  }

  /**
   * Records the level as a percentage (7 of 15 gives 46) and redraws the bar bitmap when the bar
   * exists. Colours follow the buttons unless sidebarEColor is on or the buttons are hidden.
   */
  public final void updateSideBarLevel(final int value, final int max) {
    volumePercent = value * 100 / max;
    if (sideBarView != null) {
      int transparency = !settings.sidebarEColor && settings.showButtons
          ? settings.transparency : settings.sidebarTransparency;
      int color = !settings.sidebarEColor && settings.showButtons ? settings.color
          : settings.sidebarColor;
      int bgcolor = !settings.sidebarEColor && settings.showButtons ? settings.bgColor
          : settings.sidebarBgColor;
      Bitmap bitmap =
          settings.sidebarPosition < 2 ? AppUtils.createVerticalVolumeBitmap(value, max, transparency, color, bgcolor)
              : AppUtils.createHorizontalVolumeBitmap(value, max, transparency, color, bgcolor);
      sideBarImage.setImageBitmap(bitmap);
    }
  }

  public void releaseWearHelper() {
    if (wearHelper != null) {
      wearHelper.release();
      wearHelper = null;
    }
  }

  public int getMaxMusicVolume() {
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  public int getMaxCurrentVolume() {
    return audioManager.getStreamMaxVolume(AppUtils.getVolumeStream(audioManager, settings));
  }

  /**
   * Picks the menu item under the dragged view's left edge plus half an item width: a 600 px menu
   * with 3 items (200 px each) at x 240 and viewX 500 gives (500 - 240 + 100) / 200 = 1. Negative
   * x clamps to item 0, and an index equal to the count is pulled back to the last item.
   */
  public final int menuIndex() {
    int menuItems = floatMenuLayout.getChildCount();
    int itemWidth = settings.floatMenuWidth / menuItems;
    int x = viewX - settings.floatMenuX + itemWidth / 2;
    if (x < 0) {
      x = 0;
    }
    int i = x / itemWidth;
    if (i == menuItems) {
      i--;
    }
    return i;
  }

  public int getCurrentVolume() {
    return audioManager.getStreamVolume(AppUtils.getVolumeStream(audioManager, settings));
  }

  @SuppressLint("InflateParams")
  public final void updateVirtualButtons() {
    if (!settings.showButtons || !settings.isLicensed()) {
      removeVirtualButtons();
      return;
    }
    if (buttonsView == null) {
      LayoutInflater inflater =
          (LayoutInflater) app.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
      if (settings.onlyMuteButton || !settings.freeMoveButtons) {
        buttonsView = inflater.inflate(R.layout.virtual_volume_buttons, null);
        upButton = buttonsView.findViewById(R.id.ivVolume);
        upButton.setOnTouchListener(this);
        downButton = buttonsView.findViewById(R.id.ivVolumeDown);
        downButton.setOnTouchListener(this);
        muteButton = buttonsView.findViewById(R.id.ivVolumeMute);
        muteButton.setOnTouchListener(this);
      } else {
        buttonsView = inflater.inflate(R.layout.virtual_button, null);
        upButton = buttonsView.findViewById(R.id.ivButton);
        upButton.setOnTouchListener(this);
        upButton.setContentDescription(getString(R.string.volume_up));
        downView = inflater.inflate(R.layout.virtual_button, null);
        downButton = downView.findViewById(R.id.ivButton);
        downButton.setOnTouchListener(this);
        if (settings.muteButton) {
          muteView = inflater.inflate(R.layout.virtual_button, null);
          muteButton = muteView.findViewById(R.id.ivButton);
          muteButton.setOnTouchListener(this);
        }
      }
      layoutVirtualButtons(true);
    }
  }

  @SuppressLint("InflateParams")
  public final void updateVolumeSideBar() {
    if (!settings.showSidebar || !settings.isLicensed()) {
      removeSideBar();
      return;
    }
    if (sideBarView == null) {
      LayoutInflater inflater = (LayoutInflater) app.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
      sideBarView = inflater.inflate(R.layout.sidebar, null);
      sideBarImage = sideBarView.findViewById(R.id.ivSideBar);
      sideBarImage.setOnTouchListener(sideBarTouchListener);
      updateSideBar(true);
    }
  }

  /**
   * Only acts when debugFlag is set: it creates and shows the wear store when wear is enabled, and
   * releases it otherwise.
   */
  public void updateWearHelper() {
    if (AppUtils.debugFlag) {
      if (settings.wearEnabled) {
        if (wearHelper == null) {
          wearHelper = app.createStore(this);
        }
        if (wearHelper != null) {
          wearHelper.show();
        }
      } else {
        releaseWearHelper();
      }
    }
  }

  /**
   * Tests whether the dragged view's rectangle overlaps the menu area, which spans floatMenuY -
   * height / 2 to floatMenuY + height vertically; edges count as overlap.
   */
  public final boolean isTouchInMenu() {
    int menuLeft = settings.floatMenuX;
    int menuRight = menuLeft + settings.floatMenuWidth;
    int menuCenterY = settings.floatMenuY;
    int menuTop = menuCenterY - settings.floatMenuHeight / 2;
    int viewRight = viewX + settings.touchedViewWidth;
    int viewBottom = viewY + settings.touchedViewHeight;
    return menuLeft <= viewRight && viewX <= menuRight
        && menuTop <= viewBottom && viewY <= menuCenterY + settings.floatMenuHeight;
  }

  public void restartService() {
    reloadViews();
    setViewsVisible(true);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(app, "FVBS " + "onBind");
    }
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // On an SDK that VolumeSettings rejects, initService is skipped, so none of the state it sets
    // is created.
    if (!VolumeSettings.isInvalidSdk()) {
      initService();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags change the volume; progress set by showBubble arrives with fromUser false.
    if (fromUser) {
      updateAllVolume(AppUtils.getVolumeStream(audioManager, settings), progress, 0, false, false, 8);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // Preference changes are handled only while the "preference_listener" preference is true; it
    // defaults to false.
    if (settings.readBoolPref("preference_listener", false)) {
      onPreferenceKeyChanged(key);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (settings.eventsLogbook) {
      AppUtils.appendLogbook(app, "FVBS " + "onStartCommand");
    }
    // START_STICKY asks the system to recreate the service after it is killed; the intent itself
    // is not read.
    return START_STICKY;
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // While the seek bar is held, auto-hide is cancelled; releasing it restarts the
    // autoHideGuiDelayMs countdown.
    if (settings.autoHideGui) {
      handler.removeCallbacks(hideBubbleTask);
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (settings.autoHideGui) {
      handler.postDelayed(hideBubbleTask, settings.autoHideGuiDelayMs);
    }
  }

  public void hideNotification() {
    // stopForeground(false) leaves foreground state without removing the notification, and cancel
    // then removes it explicitly.
    stopForeground(false);
    NotificationManager notificationManager =
        (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_ID);
    notificationIcon = 0;
  }

  public final void scheduleShowVolume() {
    // Locks settings so that two callers cannot both see volumeScheduled false and queue
    // showVolumeTask twice.
    synchronized (settings) {
      if (!volumeScheduled) {
        volumeScheduled = true;
        handler.postDelayed(showVolumeTask, settings.mobileVolumeUpdateDelayMs);
      }
    }
  }

  public void showVolumeGUI() {
    enforceVolumeLimit(true, true);
    syncVolume();
    if (settings.nativeGui) {
      try {
        int streamType = AppUtils.getVolumeStream(audioManager, settings);
        int volume = audioManager.getStreamVolume(streamType);
        // Setting the same level again with FLAG_SHOW_UI shows the system volume panel without
        // changing the volume.
        audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_SHOW_UI);
      } catch (Throwable t) {
        Log.e(TAG, "showVolumeGUI error", t);
        app.reportError("showVolumeGUI error", t);
      }
    } else {
      showBubble();
    }
  }

  /**
   * With two buttons a tap steps the volume by one and may show the GUI; with one button it only
   * shows the GUI.
   */
  public final void handleSingleTap() {
    if (settings.twoButtons) {
      changeVolumeBy(isUpButton ? 1 : -1, true, 6);
    } else {
      showVolumeGUI();
    }
  }

  public void refreshForeground() {
    // Reposts the notification as the foreground one; when createNotification returns null nothing
    // is started.
    Notification n = buildNotification();
    if (n != null) {
      startForeground(NOTIFICATION_ID, n);
    }
  }

  /**
   * Reloads settings and then brings every display in line with them: it creates or removes views,
   * re-lays them out, updates the widgets and rebuilds the notification.
   */
  public final void reloadViews() {
    settings.loadSettings();
    updateVirtualButtons();
    updateVolumeSideBar();
    layoutVirtualButtons(false);
    updateSideBar(false);
    updateAppWidgets();
    buildNotification();
  }

  public Notification buildNotification() {
    int streamType = AppUtils.getVolumeStream(audioManager, settings);
    int currentLevel = audioManager.getStreamVolume(streamType);
    int maxLevel = audioManager.getStreamMaxVolume(streamType);
    return createNotification(streamType, currentLevel, maxLevel);
  }

  /**
   * Hides the wear store when one exists.
   */
  public void showNotificationHelper() {
    if (wearHelper != null) {
      wearHelper.hide();
    }
  }

  public class LocalBinder extends Binder {
    public FVBS getService() {
      return FVBS.this;
    }
  }
}
