/*
 * Renders the home-screen widget under Robolectric with music at 3 of 10 and four distinct stored
 * colours. It then checks the views, the action each tap sends and the tint colours. Each test
 * goes through update, which commits an options edit, makes the shared settings load again, clears
 * the recorded tints and rebuilds the widget. Views and colours therefore come from the latest
 * rebuild only. click taps one view and returns the action of the intent it sent to VIS.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.core.VolumeSettings;
import it.claudio.chimera.virtual.volume.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.Tints.class)
public class AppWidgetTest {
    // The legacy canvas draws without the colour filter,
    // so the tint colours are read where the filter is made.
    @Implements(LightingColorFilter.class)
    public static class Tints {
        /**
         * Multipliers of each LightingColorFilter built, in construction order. It is static so
         * the tests can read it without the shadow instance, and update clears it so only one
         * rebuild's filters are counted.
         */
        static final List<Integer> muls = new ArrayList<>();

        @Implementation
        protected void __constructor__(int mul, int add) {
            // Only the multiply colour is recorded; the add colour is dropped.
            muls.add(mul);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private AppWidgetManager awm;
    private int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each key gets its own colour so every recorded tint can be traced back to its key in the
        // assertions.
        prefs.edit().putInt("bg_color", 0xFFFF0000).putInt("n_bg_color", 0xFF00FF00)
                .putInt("n_color", 0xFF0000FF).putInt("n_color1", 0xFF808080).commit();
        AudioManager am = app.getSystemService(AudioManager.class);
        // A maximum of 10 makes the level bar use slots 0 to 10 and turns level 3 into 30%.
        shadowOf(am).setStreamMaxVolume(10);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        awm = AppWidgetManager.getInstance(app);
        // Makes each update inflate fresh views, so nothing from an earlier update can linger in
        // the view getViewFor returns.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true);
        id = shadowOf(awm).createWidget(AppWidget.class, R.layout.app_widget);
    }

    private View update(SharedPreferences.Editor e) {
        e.commit();
        // Marks the shared settings uninitialized so they are read again after the commit above.
        VolumeSettings.INSTANCE.initialized = false;
        Tints.muls.clear();
        new AppWidget().onUpdate(app, awm, new int[] {id});
        return shadowOf(awm).getViewFor(id);
    }

    private String click(View v, int viewId) {
        v.findViewById(viewId).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        // Each tapped view must start VIS; only the action tells the commands apart.
        assertEquals(VIS.class.getName(), sent.getComponent().getClassName());
        return sent.getAction();
    }

    @Test
    public void barShowsOneSlotPerLevelAndEachSendsItsLevel() {
        View v = update(prefs.edit().putBoolean("show_bar_notification", true));
        assertEquals(View.VISIBLE, v.findViewById(R.id.level_box_10).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.level_box_11).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.level_box_15).getVisibility());
        // Level slots send NV followed by their level, while the zero end of the bar sends a bare
        // NV.
        assertEquals("NV3", click(v, R.id.level_3));
        assertEquals("NV10", click(v, R.id.level_10));
        assertEquals("NV", click(v, R.id.bar_level_0));
        // icon and slots 0..3 in n_color, 4..10 in n_color1, then the background in n_bg_color
        // (the notification's choice while the floating buttons are off)
        assertEquals(5, Collections.frequency(Tints.muls, 0xFF0000FF));
        // Slots 4 to 10 make 7 filters. With 5 filters before them, the background is the 13th
        // filter, at index 12.
        assertEquals(7, Collections.frequency(Tints.muls, 0xFF808080));
        assertEquals(0xFF00FF00, (int) Tints.muls.get(12));
    }

    @Test
    public void buttonsSendMuteDownUpAndShowLevelRightInPercent() {
        View v = update(prefs.edit());
        assertEquals("m", click(v, R.id.muteButton));
        assertEquals("d", click(v, R.id.downButton));
        assertEquals("u", click(v, R.id.upButton));
        // Level 3 of 10 reads 30%. With no position stored, the level sits on the right, as the
        // visibility checks below confirm.
        assertEquals("30%", ((TextView) v.findViewById(R.id.tvrPercent)).getText().toString());
        assertEquals("p", click(v, R.id.tvrPercent));
        assertEquals(View.VISIBLE, v.findViewById(R.id.lrVolume).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.brVolume).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.llVolume).getVisibility());
        // With the buttons layout, the first filter built is the background, in n_bg_color.
        assertEquals(0xFF00FF00, (int) Tints.muls.get(0));
    }

    @Test
    public void levelPositionFormatAndStreamIconFollowSettings() {
        View v = update(prefs.edit().putString("n_level_pos", "1").putBoolean("show_volume_in_percentage", false)
                .putBoolean("show_volume_type_notification", false));
        // With percentage off, the raw level is shown over the maximum. Position 1 puts it on the
        // left, and with the stream icon off blVolume is hidden.
        assertEquals("3/10", ((TextView) v.findViewById(R.id.tvlPercent)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.llVolume).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.blVolume).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lrVolume).getVisibility());

        // Position 0 hides both level views. The other options stay as the previous update stored
        // them, because edits accumulate in the same preferences.
        v = update(prefs.edit().putString("n_level_pos", "0"));
        assertEquals(View.GONE, v.findViewById(R.id.llVolume).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lrVolume).getVisibility());
    }
}
