/*
 * Robolectric tests of the FVBS service's reaction to system volume broadcasts, call state and
 * window changes. Each result is read from the percentage text of notification 1. setUp accepts
 * the EULA, sets music to 7, clears VolumeSettings.INSTANCE.initialized so that the prefs written
 * by each test are read again, and listens for local "volume_change" broadcasts. Each test must
 * call start(), because tearDown destroys sc. The helpers fake the system volume broadcast,
 * advance the main looper, and feed accessibility events straight to WindowChangeDetectingService.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.core.LocalBroadcaster;
import app.core.VolumeSettings;
import it.claudio.chimera.virtual.volume.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolumeReceiverTest {
    Application app;
    SharedPreferences prefs;
    AudioManager audio;
    ServiceController<FVBS> sc;
    Intent forwarded;
    /**
     * Keeps only the last forwarded intent, so a test sets the field to null to detect that
     * nothing was forwarded.
     */
    final BroadcastReceiver local = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            forwarded = i;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("eula_accepted", true).commit();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        VolumeSettings.INSTANCE.initialized = false;
        LocalBroadcaster.getInstance(app).registerReceiver(local, new IntentFilter("volume_change"));
    }

    @After
    public void tearDown() {
        LocalBroadcaster.getInstance(app).unregisterReceiver(local);
        // sc is assigned only in start(), so a test that never calls start() fails here.
        sc.destroy();
    }

    void start() {
        sc = Robolectric.buildService(FVBS.class).create();
    }

    /**
     * Inflates the RemoteViews of notification 1 and reads its tvPercent text.
     */
    String shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return ((TextView) shadowOf(nm).getNotification(1).contentView.apply(app, null)
                .findViewById(R.id.tvPercent)).getText().toString();
    }

    // The system's broadcast after a volume key: the stream's new and previous level.
    void systemChange(int now, int before) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, now, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", now)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", before));
        // The broadcast reaches the service only once the main looper is idled.
        ShadowLooper.idleMainLooper();
    }

    void idleFor(long ms) {
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The event goes straight to the service, and the looper is idled so that any notification
     * update lands before the assertion.
     */
    void window(WindowChangeDetectingService s, int type, String pkg, String cls) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.setPackageName(pkg);
        e.setClassName(cls);
        s.onAccessibilityEvent(e);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void systemChangeRefreshesNotificationAfterDelay() {
        prefs.edit().putInt("mobile_volume_update_delay", 50).commit();
        start();
        systemChange(9, 7);
        // The service forwards the system change locally with the new level.
        assertEquals(9, forwarded.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0));
        // At 400 ms the notification still shows the old level, 7 of 15 rounded to 47%. By 600 ms
        // it shows 9 of 15, which is 60%.
        idleFor(400);
        assertEquals("Volume 47%", shown());
        idleFor(200);
        assertEquals("Volume 60%", shown());
        forwarded = null;
        systemChange(9, 9);
        // A broadcast whose new and previous levels are equal is not forwarded.
        assertNull(forwarded);
    }

    @Test
    public void systemChangeAboveLimitIsSetBack() {
        prefs.edit().putBoolean("volume_limiter", true).putInt("volume_limit", 10).commit();
        start();
        systemChange(13, 7);
        // With the limiter on, the requested 13 is set back to the limit of 10.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idleFor(300);
        // 10 of 15 rounds to 67%.
        assertEquals("Volume 67%", shown());
        assertEquals("Volume limited", ShadowToast.getTextOfLatestToast());
        // The limiting is reported by a toast and a 35 ms vibration.
        assertEquals(35, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void phoneStateShowsRingAndCallLevels() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        start();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing shows the ring stream, 5 of 7 rounded to 71%. Off hook shows the voice call
        // stream, 2 of 7 rounded to 29%. Idle returns to music at 47%.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("Volume 71%", shown());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Volume 29%", shown());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Volume 47%", shown());
    }

    @Test
    public void homeAppSwitchesToNotificationStream() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.home";
        home.activityInfo.name = "com.home.Launcher";
        // Makes com.home the activity that resolves the HOME intent, so the service can recognise
        // the launcher.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.home", "com.home.Launcher"));
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        prefs.edit().putBoolean("cnvol", true).commit();
        start();
        WindowChangeDetectingService s = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // A click event on the launcher does not switch streams.
        window(s, AccessibilityEvent.TYPE_VIEW_CLICKED, "com.home", "com.home.Launcher");
        assertEquals("Volume 47%", shown());
        // A window-state change to the launcher, with cnvol on, switches to the notification
        // stream, 3 of 7 rounded to 43%.
        window(s, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.home", "com.home.Launcher");
        assertEquals("Volume 43%", shown());
        // An activity that does not resolve changes nothing; the settings screen leaves home.
        window(s, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.gone", "com.gone.Main");
        assertEquals("Volume 43%", shown());
        // onInterrupt returns the display to the music stream.
        s.onInterrupt();
        ShadowLooper.idleMainLooper();
        assertEquals("Volume 47%", shown());
    }
}
