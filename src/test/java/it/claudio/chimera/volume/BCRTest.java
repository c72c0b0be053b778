/*
 * Sends a boot broadcast to BCR with different option sets, then checks the logbook it leaves and
 * whether it starts FVBS. setUp writes an "old" line first, so each test can tell a reset logbook
 * from a kept one.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.AppUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCRTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppUtils.appendLogbook(app, "old");
    }

    /**
     * Commits the options, delivers the boot intent and returns whether any service started; a
     * started one must be FVBS. Edits within one test add up, since they all go to the same
     * preferences.
     */
    private boolean boot(SharedPreferences.Editor e) {
        e.commit();
        new BCR().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started == null || FVBS.class.getName().equals(started.getComponent().getClassName()));
        return started != null;
    }

    @Test
    public void bootResetsLogbookAndStartsService() {
        assertTrue(boot(prefs.edit().putBoolean("eula_accepted", true)));
        List<String> lines = AppUtils.readLogbook(app);
        assertEquals(1, lines.size());
        // Only the boot line remains, so the reset dropped "old".
        assertTrue(lines.get(0).endsWith(" BCR " + Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void logbookOptionsKeepOrSkipTheLogbook() {
        // With this option off, the logbook is appended to rather than reset, so "old" stays
        // first.
        boot(prefs.edit().putBoolean("e_events_logbook_dob", false));
        List<String> lines = AppUtils.readLogbook(app);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" old"));

        AppUtils.getLogbookFile(app).delete();
        boot(prefs.edit().putBoolean("e_events_logbook", false));
        // With logging off, the deleted logbook is not written again.
        assertFalse(AppUtils.getLogbookFile(app).exists());
    }

    @Test
    public void serviceStartsOnlyWhenSetupNeedsIt() {
        // Each step adds to the options of the step before. Only the last one, which also turns
        // the sidebar on, gets a service started.
        assertFalse(boot(prefs.edit()));
        assertFalse(boot(prefs.edit().putBoolean("eula_accepted", true).putBoolean("p_sob", false)));
        assertFalse(boot(prefs.edit().putBoolean("p_sob", true).putBoolean("show_notification", false)));
        assertTrue(boot(prefs.edit().putBoolean("show_sidebar", true)));
    }
}
