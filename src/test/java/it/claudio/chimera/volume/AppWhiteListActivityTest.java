/*
 * Robolectric tests for the app picker behind the whitelist and blacklist settings. Three fake
 * apps are installed, one of them flagged as system. AsyncTask work is captured in a list instead
 * of being run, so each test can look at the screen while loading and then finish loading with
 * load(). Rows are read back as their label plus "+" or "-" for the checkbox, and the saved
 * selection is the tab-separated string under "app_whitelist".
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppLoadTask;
import app.core.VolumeSettings;

import it.claudio.chimera.virtual.volume.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppWhiteListActivityTest {

    private final List<Runnable> jobs = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<FVBS> service;
    private AppWhiteListActivity activity;

    @Before
    public void setUp() {
        // The settings singleton is static, so its initialized flag is cleared to keep one test's
        // loaded values out of the next.
        VolumeSettings.INSTANCE.initialized = false;
        // The background halves of AsyncTasks are queued into jobs instead of run; nothing loads
        // until load() drains the queue.
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        install("com.t.b", "Beta", 0);
        install("com.t.a", "alpha", 0);
        install("com.t.s", "Sys", ApplicationInfo.FLAG_SYSTEM);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // The labels are given as non-localised text, so getApplicationLabel returns them as they
        // stand.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void start() {
        activity = Robolectric.buildActivity(AppWhiteListActivity.class).setup().get();
    }

    private void load() {
        // Runs each queued background job in order, including any that a job queues itself; idling
        // the main looper then delivers onPostExecute, which fills the list.
        while (!jobs.isEmpty()) {
            jobs.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < activity.appList.getChildCount(); i++) {
            // Each child is cast straight to CheckBox, since the row layout's root is the
            // checkbox.
            CheckBox row = (CheckBox) activity.appList.getChildAt(i);
            s.append(row.getText()).append(row.isChecked() ? "+" : "-").append(' ');
        }
        return s.toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvWishList)).getText().toString();
    }

    private void tap(int i) {
        // Clicks row i through the ListView's item-click path, using i as both position and id.
        activity.appList.performItemClick(activity.appList.getChildAt(i), i, i);
    }

    private void filter(int button, int... toggles) {
        shadowOf(activity).clickMenuItem(R.id.action_filter_apps);
        shadowOf(Looper.getMainLooper()).idle();
        // Each toggle clicks row i of the dialog's choice list, 0 for system apps and 1 for
        // selected only; the chosen button then closes the dialog.
        ListView list = activity.filterDialog.getListView();
        for (int i : toggles) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        activity.filterDialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsAppsAndSavesSelectionOnOk() {
        prefs.edit().putString("app_whitelist", "com.t.b\tcom.gone").commit();
        service = Robolectric.buildService(FVBS.class).create();
        start();
        assertEquals(app.getString(R.string.app_whitelist), title());
        View progress = activity.findViewById(R.id.pbLoading);
        View ok = activity.findViewById(R.id.bOK);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(ok.isEnabled());
        // While loading, OK neither finishes nor saves, and the filter menu gives a toast instead
        // of a dialog.
        ok.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_filter_apps);
        assertEquals(app.getString(R.string.still_loading_try_again_later), ShadowToast.getTextOfLatestToast());
        assertNull(activity.filterDialog);
        assertFalse(activity.isFinishing());
        assertEquals("com.t.b\tcom.gone", prefs.getString("app_whitelist", null));

        load();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(ok.isEnabled());
        // Rows are sorted ignoring case, and the app under test is listed too; Sys appears because
        // this screen starts with system apps included.
        assertEquals("alpha- Beta+ Sys- Virtual Volume- ", rows());
        // rows take the screen's dark theme (white text), not the application's black
        assertEquals(0xFFFFFFFF, ((CheckBox) activity.appList.getChildAt(0)).getCurrentTextColor());
        tap(0);
        tap(1);
        assertEquals("alpha+ Beta- Sys- Virtual Volume- ", rows());
        ok.performClick();
        assertTrue(activity.isFinishing());
        // Worked through: the selection starts as [com.t.b, com.gone]; tapping alpha appends
        // com.t.a and tapping Beta removes com.t.b. That leaves com.gone, which is not installed,
        // followed by com.t.a.
        assertEquals("com.gone\tcom.t.a", prefs.getString("app_whitelist", null));
        shadowOf(Looper.getMainLooper()).idle();
        // The service sees the new list only after the main looper runs, so the change reaches it
        // through the main thread.
        assertEquals(Arrays.asList("com.gone", "com.t.a"), service.get().settings.appWhitelistList);
    }

    @Test
    public void blacklistCancelLeavesSavedList() {
        prefs.edit().putBoolean("is_whitelist", false).putString("app_whitelist", "com.t.s").commit();
        start();
        load();
        assertEquals(app.getString(R.string.app_blacklist), title());
        assertEquals("alpha- Beta- Sys+ Virtual Volume- ", rows());
        tap(0);
        ((ViewGroup) activity.findViewById(R.id.bOK).getParent()).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("com.t.s", prefs.getString("app_whitelist", null));
    }

    @Test
    public void unreadableSavedListStartsEmpty() {
        // An int under the string key cannot be read as the saved list, so the screen starts with
        // nothing selected and OK overwrites the int with a string.
        prefs.edit().putInt("app_whitelist", 3).commit();
        start();
        load();
        assertEquals("alpha- Beta- Sys- Virtual Volume- ", rows());
        tap(0);
        activity.findViewById(R.id.bOK).performClick();
        assertEquals("com.t.a", prefs.getString("app_whitelist", null));
    }

    @Test
    public void filterDialogAppliesOnOkOnly() {
        prefs.edit().putString("app_whitelist", "com.t.b\tcom.t.s").commit();
        start();
        load();
        // Turns system apps off and only-selected on: com.t.s is saved but is a system app, so
        // only Beta remains.
        filter(DialogInterface.BUTTON_POSITIVE, 0, 1);
        assertTrue(activity.appAdapter.loading);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoading).getVisibility());
        load();
        assertEquals("Beta+ ", rows());
        assertNull(activity.filterDialog);

        AppLoadTask task = activity.loadTask;
        // The same two toggles, then the neutral button: the flags go back to the running task's
        // filter, no new task is queued, and the rows stay as they were.
        filter(DialogInterface.BUTTON_NEUTRAL, 0, 1);
        assertFalse(activity.filterChecked[0]);
        assertTrue(activity.filterChecked[1]);
        assertSame(task, activity.loadTask);
        assertTrue(jobs.isEmpty());
        assertNull(activity.filterDialog);
        load();
        assertEquals("Beta+ ", rows());
    }

    @Test
    public void menuOpensStorePagesAndBackCloses() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString(), rate.getDataString().contains("details?id="));
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString(), more.getDataString().contains("developer?id="));
        View decor = activity.getWindow().getDecorView();
        // Back is sent as a down and up pair through the decor view, the way a real key press
        // arrives.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
