/*
 * Drives FVBS through the command strings that VIS receives from notification and widget taps,
 * with music starting at 7 of 15. Each command runs VIS directly and then idles the main looper so
 * the local broadcast reaches the service. Taps are made on the inflated view of the posted
 * notification. Results are read from the stream level, the notification text and the last
 * volume_gui broadcast.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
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
public class FVBSCommandTest {
    Application app;
    SharedPreferences prefs;
    AudioManager audio;
    ServiceController<FVBS> sc;
    /**
     * Last volume_gui payload, stored as level times 100 plus maximum. For example, level 8 of 15
     * gives 815. The value stays -1 until a broadcast arrives.
     */
    int guiLevel = -1;
    final BroadcastReceiver gui = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            guiLevel = i.getIntExtra("v", -1) * 100 + i.getIntExtra("m", -1);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("eula_accepted", true).commit();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Makes the shared settings load again with the options each test writes.
        VolumeSettings.INSTANCE.initialized = false;
        LocalBroadcaster.getInstance(app).registerReceiver(gui, new IntentFilter("volume_gui"));
    }

    @After
    public void tearDown() {
        LocalBroadcaster.getInstance(app).unregisterReceiver(gui);
        // sc is set only by start(), so each test must call start() before teardown runs.
        sc.destroy();
    }

    void start() {
        sc = Robolectric.buildService(FVBS.class).create();
    }

    int music() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    View shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is the one FVBS posts; applying its RemoteViews gives views that can be
        // clicked and read.
        return shadowOf(nm).getNotification(1).contentView.apply(app, null);
    }

    // Runs the intent through VIS as the system would, then lets the local broadcast reach FVBS.
    void run(Intent intent) {
        Robolectric.buildIntentService(VIS.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    void send(String action) {
        run(new Intent(app, VIS.class).setAction(action));
    }

    void tap(int id) {
        shown().findViewById(id).performClick();
        // The tap's pending intent is recorded as a started service, and running it through VIS
        // completes the round trip.
        run(shadowOf(app).getNextStartedService());
    }

    String level() {
        return ((TextView) shown().findViewById(R.id.tvrPercent)).getText().toString();
    }

    @Test
    public void notificationButtonsStepMuteAndRestore() {
        prefs.edit().putBoolean("show_buttons_notification", true).commit();
        start();
        tap(R.id.upButton);
        assertEquals(8, music());
        // 8 of 15 is 53.3%, shown rounded as 53%.
        assertEquals("53%", level());
        assertEquals(815, guiLevel);
        tap(R.id.downButton);
        assertEquals(7, music());
        // Mute drops the level to 0, and the second mute brings back the 7 it held.
        tap(R.id.muteButton);
        assertEquals(0, music());
        assertEquals("0%", level());
        tap(R.id.muteButton);
        assertEquals(7, music());
        assertEquals(715, guiLevel);
    }

    @Test
    public void widgetCommandsSetLevels() {
        start();
        send("0");
        assertEquals(0, music());
        // Unmuting with no saved level goes to the maximum; above it a step is dropped.
        send("NM");
        send("u");
        assertEquals(15, music());
        // NV12 sets 12 directly; NV16 is above the maximum and leaves the level at 12.
        send("NV12");
        send("NV16");
        assertEquals(12, music());
        // d takes 12 to 11, m mutes while holding 11, d at 0 stays at 0, and the final m restores
        // 11.
        send("d");
        send("m");
        send("d");
        assertEquals(0, music());
        send("m");
        assertEquals(11, music());
        // 50 asks for half of 15, which lands on 7.
        send("50");
        assertEquals(7, music());
        assertEquals(715, guiLevel);
    }

    @Test
    public void otherCommandsReloadResyncAndKeepNotification() {
        start();
        // Package names are separated by tabs; the a command reloads the list.
        prefs.edit().putString("app_whitelist", "com.a\tcom.b").commit();
        send("a");
        assertTrue(VolumeSettings.INSTANCE.appWhitelistList.contains("com.b"));
        // From API 26 a swiped notification stays, and the option is not written.
        send("NL");
        assertFalse(prefs.contains("show_notification"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // A headset plug makes the service read a level set outside it: 4 of 15 shows as 27% and
        // is broadcast as 415.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        assertEquals("Volume 27%", ((TextView) shown().findViewById(R.id.tvPercent)).getText().toString());
        assertEquals(415, guiLevel);
    }

    @Test
    public void limiterHoldsMusicAtLimit() {
        prefs.edit().putBoolean("volume_limiter", true).putInt("volume_limit", 5).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // The limit is applied at start: 12 drops to 5, with a toast and a 35 ms vibration.
        start();
        assertEquals(5, music());
        assertEquals("Volume 33%", ((TextView) shown().findViewById(R.id.tvPercent)).getText().toString());
        assertEquals(515, guiLevel);
        assertEquals("Volume limited", ShadowToast.getTextOfLatestToast());
        assertEquals(35, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Commands cannot raise the level above the limit, but d still lowers it below the limit.
        send("NV10");
        assertEquals(5, music());
        send("u");
        assertEquals(5, music());
        send("d");
        assertEquals(4, music());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // A level raised outside the service is brought back to the limit within the 1.1 seconds
        // the looper is advanced.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(5, music());
    }

    @Test
    public void storedLimitAtMaximumIsHalved() {
        prefs.edit().putBoolean("volume_limiter", true).putInt("volume_limit", 15)
                .putBoolean("volume_limiter_vol", false).putBoolean("volume_limiter_smol", false).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        start();
        // A limit equal to the maximum of 15 is stored as 7, half of it rounded down, and is
        // applied at once.
        assertEquals(7, prefs.getInt("volume_limit", 0));
        assertEquals(7, music());
        // With these two options off, the limit is applied without a toast or a vibration.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
