/*
 * Drives SettingsActivity under Robolectric against a live FVBS bound through its binder. Tests
 * cover the header pages, how options enable each other, the menu, settings-file imports,
 * permission screens and key handling. Helpers open the activity on the header list or on one
 * page, click preferences through their list row, press buttons of the latest dialog and check
 * activities started for a result with their request code. After each step the main looper is
 * idled, so posted work, including replies from the service, lands before the assertions. Options
 * written to the default preferences before open act as stored settings.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import app.core.AppUtils;
import app.core.VolumeSettings;
import app.ids.SeekBarIds;

import it.claudio.chimera.virtual.volume.R;

import util.preference.SeekBarPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<FVBS> service;
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity act;

    @Before
    public void setUp() throws Exception {
        // Cleared before anything else, so no root cached by an earlier test reaches this test's
        // FileProvider lookups.
        clearFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        // Makes the shared settings read again from the preferences this test writes.
        VolumeSettings.INSTANCE.initialized = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = Robolectric.buildService(FVBS.class).create();
        // Makes bindService from the activity connect to this FVBS instance, so the controller
        // talks to the same service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FVBS.class),
                new ComponentName(app, FVBS.class), service.get().binder);
    }

    @After
    public void tearDown() throws Exception {
        close();
        // The activity is closed before the service is destroyed, so it unbinds from a live
        // service.
        service.destroy();
        clearFileProviderRoots();
    }

    // FileProvider keeps the first test's cache dir as its root in a static map.
    private static void clearFileProviderRoots() throws Exception {
        // sCache is private, so it is reached by reflection; because it is static, get takes null.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void close() {
        if (screen != null) {
            // Walks the lifecycle in order so that pause and stop do their work, such as unbinding
            // from the service, before destroy.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private void open(Intent intent) {
        // Only one activity is open at a time; a second open first tears down the previous one.
        close();
        // setup runs the activity through create, start and resume, and idling then lets anything
        // posted during those steps finish.
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        act = screen.get();
    }

    private void page(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT opens straight on the given page instead of the header list.
        open(home().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName()));
    }

    private Intent home() {
        return new Intent(app, SettingsActivity.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        // Looks the key up only in the page now shown, so it gives null when that page lacks the
        // key.
        return act.findPreferenceInFragment(key);
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) pref(key)).isChecked();
    }

    private void click(String key) {
        ListView list = act.currentFragment.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object, then clicked through the
            // list, so the page's own click handling runs.
            if (list.getItemAtPosition(i) == pref(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static AlertDialog dialog() {
        // Returns the most recent alert dialog, so press acts on whichever dialog the last step
        // showed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void started(String action, int requestCode) {
        // Takes the next recorded start for a result, so two calls check two starts in order.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        assertEquals(requestCode, r.requestCode);
    }

    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Registering any handler lets the intent resolve. The activity checks this before opening
        // some screens.
        info.activityInfo.packageName = "system";
        info.activityInfo.name = "system.Screen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void key(int code) {
        // Only a key down is sent; the assertions show that each one moves the level by one step.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    private int bootReceiver() {
        // Enabled state of the BCR component, as set through the package manager.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BCR.class));
    }

    private Intent settingsFile(String text) throws Exception {
        File file = new File(app.getCacheDir(), "in.vvs");
        Files.write(file.toPath(), text.getBytes());
        // A VIEW intent on a file URI makes the activity import that file when it opens.
        return home().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
    }

    @Test
    public void headersOpenEveryPageWithBoundPreferences() {
        prefs.edit().putBoolean("eula_accepted", true).putString("n_level_pos", "1").commit();
        open(home());
        // The home list has 13 headers. Each one is opened in turn and then left with back.
        assertEquals(13, act.getListAdapter().getCount());
        for (int i = 0; i < 13; i++) {
            String fragment = ((PreferenceActivity.Header) act.getListAdapter().getItem(i)).fragment;
            act.getListView().performItemClick(null, i, i);
            idle();
            assertEquals(fragment, act.currentFragment.getClass().getName());
            PreferenceScreen ps = act.currentFragment.getPreferenceScreen();
            for (int j = 0; j < ps.getPreferenceCount(); j++) {
                Preference p = ps.getPreference(j);
                // Each top-level preference on every page must route its changes or its clicks to
                // the controller.
                assertTrue(p.getKey(), p.getOnPreferenceChangeListener() == act.controller
                        || p.getOnPreferenceClickListener() == act.controller);
            }
            Preference level = pref("n_level_pos");
            if (level != null) {
                // A stored position of 1 reads as Left on each page that has n_level_pos.
                assertEquals("Left", level.getSummary());
            }
            act.onBackPressed();
            idle();
        }
        // An arbitrary class name is refused as a fragment.
        assertFalse(act.isValidFragment(PreferenceActivity.class.getName()));
    }

    @Test
    public void firstStartStoresEulaAndDefaultsAndEnablesBootReceiver() {
        // Without eula_accepted stored, opening the screen counts as a first start.
        prefs.edit().putBoolean("p_sob", false).putBoolean("show_buttons", true).putInt("size", 7).commit();
        page(SettingsActivity.FloatingButtonsPreferenceFragment.class);
        assertTrue(prefs.getBoolean("eula_accepted", false));
        // The stored size of 7 is replaced by the resource default.
        assertEquals(app.getResources().getInteger(R.integer.p_size_default_value), prefs.getInt("size", 0));
        // The boot receiver ends up enabled even with p_sob stored as false.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver());
        // show_buttons is stored as off, and its checkbox follows.
        assertFalse(prefs.getBoolean("show_buttons", true));
        assertFalse(checked("show_buttons"));
    }

    @Test
    public void changingSettingStoresLogsUpdatesDependantsAndTellsService() {
        page(SettingsActivity.NotificationPreferenceFragment.class);
        assertTrue(pref("show_buttons_notification").isEnabled());
        // n_color1 starts disabled. Turning the bar notification on enables it and disables the
        // buttons option.
        assertFalse(pref("n_color1").isEnabled());
        click("show_bar_notification");
        assertTrue(prefs.getBoolean("show_bar_notification", false));
        assertFalse(pref("show_buttons_notification").isEnabled());
        assertTrue(pref("n_color1").isEnabled());
        boolean logged = false;
        for (String line : AppUtils.readLogbook(app)) {
            // The change is logged as P, the key and the new value.
            logged |= line.endsWith(" P show_bar_notification true");
        }
        assertTrue(logged);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The running service rebuilt its notification with the bar layout, which shows the change
        // reached it.
        assertEquals(R.layout.notification_bar, shadowOf(nm).getNotification(1).contentView.getLayoutId());
    }

    @Test
    public void volumeSliderKeysAndServiceBroadcastMoveTheLevel() {
        page(SettingsActivity.VolumePreferenceFragment.class);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBarPreference slider = (SeekBarPreference) pref("current_volume");
        // The slider's range matches the music stream's maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMaxValue());
        ListView list = act.currentFragment.getListView();
        // The SeekBar is taken from the view of the first row, found by the id in SeekBarIds.
        SeekBar bar = (SeekBar) list.getAdapter().getView(0, null, list).findViewById(SeekBarIds.seekbar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Two right presses starting from 0 set the stream to 2.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume key changes the stream and also moves the slider.
        assertEquals(3, slider.value);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The service reporting the new level moves the slider to 7 once the looper runs.
        service.get().updateCurrentVolume(AudioManager.STREAM_MUSIC, 0);
        idle();
        assertEquals(7, slider.value);
        screen.pause();
        // The activity unbinds on pause and binds again on resume.
        assertFalse(act.controller.serviceBound);
        screen.resume();
        idle();
        assertTrue(act.controller.serviceBound);
    }

    @Test
    public void menuResetsSharesSendsAndOpensScreens() {
        open(home());
        Menu menu = new RoboMenu(act);
        act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The menu is built and prepared as the framework would do it, so the visibility rules are
        // applied.
        act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.action_send_me_a_crash).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_advertisement).isVisible());
        prefs.edit().putInt("y", 3).commit();
        shadowOf(act).clickMenuItem(R.id.action_reset_to_default_position);
        // Reset to default position stores y as half the screen height.
        assertEquals(VolumeSettings.INSTANCE.screenHeight / 2, prefs.getInt("y", 0));

        shadowOf(act).clickMenuItem(R.id.action_share_settings);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Sharing wraps an ACTION_SEND in a chooser started with request 2712. The settings are
        // written to share/settings.vvs in the cache dir and handed out through a content URI.
        assertEquals(2712, r.requestCode);
        Intent send = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue(new File(app.getCacheDir(), "share/settings.vvs").exists());

        // A handler for plain-text SEND_MULTIPLE must resolve before the email intent is started.
        resolvable(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"));
        shadowOf(act).clickMenuItem(R.id.action_send_me_an_email);
        r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, r.intent.getAction());
        assertEquals(2711, r.requestCode);
        String names = "";
        for (Uri u : r.intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("content", u.getScheme());
            names += u.getLastPathSegment() + " ";
        }
        // Attachments come in this order: the logbook, the settings, then the info file.
        assertEquals("ELog.txt settings.vvs Info.txt ", names);

        shadowOf(act).clickMenuItem(R.id.action_license);
        WebView web = (WebView) shadowOf(dialog()).getView();
        // The licence dialog shows a WebView loaded with the bundled licences page.
        assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());

        shadowOf(act).clickMenuItem(R.id.action_app_whitelist);
        r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AppWhiteListActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(2701, r.requestCode);

        shadowOf(act).clickMenuItem(R.id.action_rate_app);
        // With no market handler, the rate link falls back to https; once a market handler
        // resolves, the market scheme is used.
        assertEquals("https", shadowOf(act).getNextStartedActivity().getData().getScheme());
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
        shadowOf(act).clickMenuItem(R.id.action_rate_app);
        assertEquals("market", shadowOf(act).getNextStartedActivity().getData().getScheme());
        shadowOf(act).clickMenuItem(R.id.action_more_apps);
        assertEquals("https", shadowOf(act).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void openedSettingsFileIsImportedByTypeSkippingBadNumbers() throws Exception {
        prefs.edit().putBoolean("eula_accepted", true).putInt("size", 5).putInt("transparency", 10)
                .putString("n_level_pos", "0").putBoolean("two_buttons", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The file mixes a non-number for an int option, an unknown key and a blank line with
        // valid lines of each type.
        open(settingsFile("size: big\nno_such_key: 1\n\ntransparency: 77\nn_level_pos: 1\ntwo_buttons: true\n"));
        // size keeps 5 because "big" is not a number. The other lines are stored with the type of
        // their existing entry.
        assertEquals(5, prefs.getInt("size", 0));
        assertEquals(77, prefs.getInt("transparency", 0));
        // Unknown keys are not added.
        assertFalse(prefs.contains("no_such_key"));
        assertEquals("1", prefs.getString("n_level_pos", ""));
        assertTrue(prefs.getBoolean("two_buttons", false));
        // The import is confirmed by a toast even though some lines were skipped.
        assertEquals(app.getString(R.string.settings_imported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferenceClicksShowInfoOpenScreensAndSwitchBootReceiver() {
        page(SettingsActivity.InternalPreferenceFragment.class);
        click("show_info");
        // The info dialog lists the display size from VolumeSettings among its lines.
        String info = shadowOf(dialog()).getMessage().toString();
        VolumeSettings s = VolumeSettings.INSTANCE;
        assertTrue(info.contains("Display Width Pixels : " + s.screenWidth + "\nDisplay Height Pixels : " + s.screenHeight + "\n"));
        press(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The neutral button copies the whole message to the clipboard.
        assertEquals(info, clip.getPrimaryClip().getItemAt(0).getText().toString());

        page(SettingsActivity.LogbookPreferenceFragment.class);
        click("show_logbook");
        assertEquals(ShowLogbookActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        resolvable(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        page(SettingsActivity.PermissionsPreferenceFragment.class);
        // Each click on p_sob flips the boot receiver between disabled and enabled.
        click("p_sob");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiver());
        click("p_sob");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver());
        // Each permission item opens its system screen for a result with a request code of its
        // own.
        click("p_draw_overlay");
        started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 2705);
        click("p_dnd");
        started(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, 2706);
        click("p_bopt");
        started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 2714);
        // This screen opens only because of the resolvable handler registered above;
        // systemScreensThatCannotOpenAreHandledAtOnce covers the case without it.
        click("p_accessibility_service_settings");
        started(Settings.ACTION_ACCESSIBILITY_SETTINGS, 2707);
    }

    @Test
    public void fullAppInstalledOffersUninstallUntilDeclined() {
        ComponentName full = new ComponentName("com.example.virtualvolume", "com.example.virtualvolume.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity in another package is enough to count as the full app being
        // installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(full);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(full, launcher);
        open(home());
        // Accepting asks to uninstall this app's own package.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent delete = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        open(home());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining stores removeFreeApp, and after that the next open shows no new dialog.
        assertTrue(prefs.getBoolean("removeFreeApp", false));
        int shown = ShadowDialog.getShownDialogs().size();
        open(home());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void enableRulesFollowStoredSettingsAndTheRefusedLicence() {
        // With overlay permission granted, the stored show_buttons stays checked.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("eula_accepted", true).putBoolean("show_buttons", true).putBoolean("two_buttons", true)
                .putBoolean("bge_color", true).putBoolean("show_buttons_notification", true).commit();
        page(SettingsActivity.FloatingButtonsPreferenceFragment.class);
        assertTrue(checked("show_buttons"));
        // With these stored options, each of these dependent options is disabled.
        for (String key : new String[] {"two_buttons", "mute_button", "rate", "bg_only", "bg_color"}) {
            assertFalse(key, pref(key).isEnabled());
        }
        page(SettingsActivity.NotificationPreferenceFragment.class);
        // With the stored options, show_notification, the bar option, n_color1 and e_n_color are
        // disabled, while the position, icon and n_color options stay enabled.
        assertFalse(pref("show_notification").isEnabled());
        assertTrue(pref("n_level_pos").isEnabled());
        assertTrue(pref("show_volume_type_notification").isEnabled());
        assertFalse(pref("show_bar_notification").isEnabled());
        assertFalse(pref("n_color1").isEnabled());
        assertTrue(pref("n_color").isEnabled());
        assertFalse(pref("e_n_color").isEnabled());
        // Turning the buttons notification off disables the level position and enables the bar
        // option.
        click("show_buttons_notification");
        assertFalse(pref("n_level_pos").isEnabled());
        assertTrue(pref("show_bar_notification").isEnabled());
        // the two icon options exclude each other, and each can be turned off again
        click("show_notification_icons");
        assertTrue(pref("show_notification_icons").isEnabled());
        assertFalse(pref("show_notification_icon_empty").isEnabled());
        click("show_notification_icons");
        assertTrue(pref("show_notification_icon_empty").isEnabled());
    }

    @Test
    public void resetToDefaultPutsEveryPageBackToItsResourceDefaults() {
        // A separate preferences file receives the XML defaults, so they can be compared without
        // touching the app's own file.
        SharedPreferences xml = app.getSharedPreferences("xml", 0);
        int[] pages = {R.xml.pref_volume, R.xml.pref_floating_buttons, R.xml.pref_volume_gui, R.xml.pref_behaviour,
            R.xml.pref_volume_limiter, R.xml.pref_notification, R.xml.pref_sidebar, R.xml.pref_floating_menu,
            R.xml.pref_wear, R.xml.pref_permissions, R.xml.pref_logbook, R.xml.pref_internal};
        for (int res : pages) {
            // readAgain true makes every page write its defaults even though the file already
            // holds entries.
            PreferenceManager.setDefaultValues(app, "xml", 0, res, true);
        }
        SharedPreferences.Editor e = prefs.edit().putBoolean("eula_accepted", true);
        // Every default is moved away from its value: booleans are flipped, ints raised by 1, and
        // other values set to "0". This makes a reset visible for each key.
        for (Map.Entry<String, ?> d : xml.getAll().entrySet()) {
            Object v = d.getValue();
            if (v instanceof Boolean) {
                e.putBoolean(d.getKey(), !(Boolean) v);
            } else if (v instanceof Integer) {
                e.putInt(d.getKey(), (Integer) v + 1);
            } else {
                e.putString(d.getKey(), "0");
            }
        }
        e.commit();
        open(home());
        // Each header's page is reset through the menu and then checked key by key.
        for (int i = 0; i < 13; i++) {
            act.getListView().performItemClick(null, i, i);
            idle();
            shadowOf(act).clickMenuItem(R.id.action_reset_to_default);
            PreferenceScreen ps = act.currentFragment.getPreferenceScreen();
            for (int j = 0; j < ps.getPreferenceCount(); j++) {
                String key = ps.getPreference(j).getKey();
                // Only keys that have an XML default can be compared; the p_ keys and postion are
                // left out.
                if (xml.contains(key) && !key.startsWith("p_") && !key.equals("postion")) {
                    assertEquals(key, xml.getAll().get(key), prefs.getAll().get(key));
                }
            }
            act.onBackPressed();
            idle();
        }
    }

    @Test
    public void buttonsOrSidebarWithoutOverlayPermissionOpenOverlaySettings() {
        page(SettingsActivity.FloatingButtonsPreferenceFragment.class);
        // Without overlay permission, turning on show_buttons shows a dialog before anything else.
        click("show_buttons");
        assertEquals(app.getString(R.string.ask_overlay_permission), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        // The floating buttons use 2703; the sidebar below uses 2704.
        assertEquals(2703, r.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the returned result turns show_buttons on.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(checked("show_buttons"));
        ShadowSettings.setCanDrawOverlays(false);
        page(SettingsActivity.SidebarPreferenceFragment.class);
        click("show_sidebar");
        press(AlertDialog.BUTTON_POSITIVE);
        started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 2704);
    }

    @Test
    public void notificationVolumeWithoutAccessibilityServiceOpensItsSettings() {
        resolvable(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        page(SettingsActivity.BehaviourPreferenceFragment.class);
        click("cnvol");
        // cnvol shows a dialog before it takes effect; accepting it opens the accessibility
        // settings with 2708.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(app.getString(R.string.do_you_want_to_enable_now_)));
        press(AlertDialog.BUTTON_POSITIVE);
        started(Settings.ACTION_ACCESSIBILITY_SETTINGS, 2708);
        // whitelist stays disabled after this.
        assertFalse(pref("whitelist").isEnabled());
    }

    @Test
    public void systemScreensThatCannotOpenAreHandledAtOnce() {
        page(SettingsActivity.PermissionsPreferenceFragment.class);
        // Nothing resolves the accessibility settings intent here, so a toast is shown and the box
        // stays unchecked.
        click("p_accessibility_service_settings");
        assertEquals(app.getString(R.string.error_opening_accessibility_settings_gui), ShadowToast.getTextOfLatestToast());
        assertFalse(checked("p_accessibility_service_settings"));
        // From here on, starting an activity that does not resolve throws, which drives the error
        // path for the overlay and DND screens.
        shadowOf(app).checkActivities(true);
        click("p_draw_overlay");
        assertEquals(app.getString(R.string.error_opening_overlay_permission_gui), ShadowToast.getTextOfLatestToast());
        assertFalse(checked("p_draw_overlay"));
        click("p_dnd");
        assertEquals(app.getString(R.string.error_opening_dnd_settings_gui), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importWithoutStoragePermissionAsksAndImportsOnlyOnGrant() throws Exception {
        String[] perm = {Manifest.permission.READ_EXTERNAL_STORAGE};
        prefs.edit().putBoolean("eula_accepted", true).putInt("transparency", 10).commit();
        // With the permission denied, opening the file shows a dialog instead of importing.
        shadowOf(app).denyPermissions(perm);
        open(settingsFile("transparency: 77\n"));
        assertEquals(app.getString(R.string.ask_read_files_permission), shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2710, shadowOf(act).getLastRequestedPermission().requestCode);
        // A denial shows a toast and leaves transparency at 10.
        act.onRequestPermissionsResult(2710, perm, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(10, prefs.getInt("transparency", 0));
        // After the file is reopened and the permission granted, the granted result alone imports
        // 77.
        open(settingsFile("transparency: 77\n"));
        shadowOf(app).grantPermissions(perm);
        act.onRequestPermissionsResult(2710, perm, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(77, prefs.getInt("transparency", 0));
    }

    @Test
    public void muteKeyRemembersAndRestoresTheLevel() {
        page(SettingsActivity.VolumePreferenceFragment.class);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        // Mute holds 6, drops the level to 0 and moves the slider too.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, ((SeekBarPreference) pref("current_volume")).value);
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // From 0 the mute key unmutes, and with no level held it goes to the maximum.
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
