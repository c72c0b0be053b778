/*
 * Starts FVBS under Robolectric with music at 7 of 15 and checks the notification it posts in the
 * simple, buttons and bar layouts. It also checks how option changes rebuild that notification,
 * and the overlay and wear parts. Options are written to the default preferences before start, or
 * later through change, which also passes the key to the service the way the settings screen does.
 * The notification is read back by inflating notification 1.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.core.VolumeSettings;
import it.claudio.chimera.virtual.volume.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FVBSTest {
    Application app;
    SharedPreferences prefs;
    ServiceController<FVBS> sc;
    FVBS fvbs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("eula_accepted", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        VolumeSettings.INSTANCE.initialized = false;
    }

    @After
    public void tearDown() {
        // Every test calls start(), which sets sc; teardown depends on it.
        sc.destroy();
    }

    void start() {
        sc = Robolectric.buildService(FVBS.class).create();
        // Kept so tests can call the service directly and read its fields.
        fvbs = sc.get();
    }

    // Writes the options and passes each key to the service as the settings screen does.
    void change(String key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
        // The service is told only the changed key. Tests that change several options commit the
        // others first and pass just the last key.
        fvbs.onPreferenceKeyChanged(key);
    }

    View shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1).contentView.apply(app, null);
    }

    static TextView text(View v, int id) {
        return (TextView) v.findViewById(id);
    }

    @Test
    public void startPostsSimpleNotification() {
        start();
        // The stream icon option is on by default; it does not pick the buttons layout.
        assertEquals("Volume 47%", text(shown(), R.id.tvPercent).getText().toString());
        change("show_volume_in_percentage", false);
        assertEquals("Volume 7/15", text(shown(), R.id.tvPercent).getText().toString());
    }

    @Test
    public void buttonsNotificationPlacesLevelAndIcon() {
        prefs.edit().putBoolean("show_buttons_notification", true).putString("n_level_pos", "1").commit();
        start();
        View v = shown();
        assertEquals(View.VISIBLE, v.findViewById(R.id.llVolume).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lrVolume).getVisibility());
        // Position 1 puts the level on the left. The stream icon stays visible because that option
        // is on by default.
        assertEquals("47%", text(v, R.id.tvlPercent).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.blVolume).getVisibility());
        v.findViewById(R.id.muteButton).performClick();
        // The mute button of the notification sends NM.
        assertEquals("NM", shadowOf(app).getNextStartedService().getAction());

        // These options are written without telling the service, so the n_level_pos change below
        // rebuilds with all three.
        prefs.edit().putBoolean("show_volume_in_percentage", false).putBoolean("show_volume_type_notification", false).commit();
        change("n_level_pos", "2");
        v = shown();
        assertEquals(View.GONE, v.findViewById(R.id.llVolume).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.lrVolume).getVisibility());
        assertEquals("7/15", text(v, R.id.tvrPercent).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.brVolume).getVisibility());
    }

    @Test
    public void barNotificationShowsOneSlotPerLevel() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(10);
        prefs.edit().putBoolean("show_bar_notification", true).commit();
        start();
        View v = shown();
        // A maximum of 10 gives slots 0 to 10; the higher slots are hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.level_box_10).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.level_box_11).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.level_box_15).getVisibility());
        v.findViewById(R.id.level_3).performClick();
        assertEquals("NV3", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void preferenceKeysRebuildNotification() {
        prefs.edit().putBoolean("show_buttons_notification", true).putBoolean("e_n_color", true)
                .putInt("n_color", 0xffff0000).commit();
        start();
        // With e_n_color on, the level text takes n_color.
        assertEquals(0xffff0000, text(shown(), R.id.tvrPercent).getCurrentTextColor());
        // Without preference_listener a write alone changes nothing; position keys are skipped.
        prefs.edit().putInt("n_color", 0xff00ff00).commit();
        fvbs.onPreferenceKeyChanged("x");
        assertEquals(0xffff0000, text(shown(), R.id.tvrPercent).getCurrentTextColor());
        fvbs.onPreferenceKeyChanged("n_color");
        assertEquals(0xff00ff00, text(shown(), R.id.tvrPercent).getCurrentTextColor());
        prefs.edit().putBoolean("preference_listener", true).commit();
        // With preference_listener on, the write alone rebuilds the notification.
        prefs.edit().putInt("n_color", 0xff0000ff).commit();
        assertEquals(0xff0000ff, text(shown(), R.id.tvrPercent).getCurrentTextColor());
        // From API 26 the foreground service keeps its notification.
        change("show_notification", false);
        assertNotNull(shown());
    }

    @Test
    public void licensedOverlaysAddNoView() {
        // Even with the permission granted and all overlay options on, no view is added and the
        // view fields stay null.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("show_buttons", true).putBoolean("show_sidebar", true).putBoolean("floating_menu", true)
                .putBoolean("two_buttons", true).commit();
        start();
        // free_move_buttons goes through change so the service reacts to it before showVolumeGUI.
        change("free_move_buttons", true);
        fvbs.showVolumeGUI();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
        assertNull(fvbs.buttonsView);
        assertNull(fvbs.sideBarView);
        assertNull(fvbs.bubbleView);
    }

    @Test
    public void wearOptionCreatesAndReleasesHook() {
        prefs.edit().putBoolean("e_wear", true).commit();
        start();
        // The wear hook exists only while e_wear is on.
        assertNotNull(fvbs.wearHelper);
        change("e_wear", false);
        assertNull(fvbs.wearHelper);
    }
}
