/*
 * Runs the app's settings screen on the platform's PreferenceActivity, with a SettingsController
 * holding the settings state, the volume service binding and the broadcast receiver. On screens
 * that are not extra-large, and with log mode off, onPostCreate builds one flat screen by stacking
 * preference XML resources under categories. Otherwise the header list from onBuildHeaders opens
 * BasePreferenceFragment subclasses, and each one registers itself through attachFragment so
 * findPreferenceInFragment searches the right hierarchy. onCreate wires the controller before
 * super.onCreate and can import settings from a VIEW intent. onResume and onPause pair receiver
 * registration, service binding and the consent dialog, and while the service is bound the volume
 * keys set its volume directly.
 */
package it.claudio.chimera.volume;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ActivityHelper;
import app.core.volume.common.ActivityListener;
import app.core.AppUtils;
import app.core.volume.common.CancelListener;
import app.core.volume.common.DialogOkListener;
import app.core.volume.common.DndStateRunnable;
import app.core.volume.common.EulaAcceptListener;
import app.core.volume.common.EulaCancelListener;
import app.core.volume.common.EulaDeclineListener;
import app.core.LicenseChecker;
import app.core.LocalBroadcaster;
import app.core.SettingsController;
import app.core.StoragePermissionListener;
import app.core.volume.common.UninstallListener;
import app.core.VolumeContext;
import app.core.VolumeSettings;

import app.util.compat.CompatHelper;
import app.text.LogPrefixBuilder;

import it.claudio.chimera.virtual.volume.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Deprecation warnings are suppressed because the activity calls PreferenceActivity's own
 * addPreferencesFromResource, findPreference and getPreferenceScreen. It implements
 * ActivityListener, so setup steps arrive through onSetupStep.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements ActivityListener {
    /**
     * Set once in onCreate. When true, createController is never called and controller stays null,
     * so the lifecycle methods check this flag before touching the controller.
     */
    public boolean unsupportedVersion;
    /**
     * The string form of the URI from an ACTION_VIEW intent, kept while storage permission is
     * requested. It is cleared after a direct import in onCreate and after any permission result
     * with code 2710.
     */
    public String pendingUri=null;
    /**
     * The Application object cast to VolumeContext, assigned first thing in onCreate.
     */
    public VolumeContext app;
    /**
     * The fragment that last called attachFragment. onPause resets it to null, and the fragment
     * sets it again from its onStart and onResume.
     */
    public PreferenceFragment currentFragment;
    /**
     * Created by createController, then filled in by onCreate before super.onCreate runs.
     */
    public SettingsController controller;
    /**
     * The consent dialog shown by onResume, or null. onPause and onSetupStep dismiss it and clear
     * it.
     */
    public Dialog dialog;

    /**
     * Created from app in onCreate. The lifecycle callbacks forward to it, except on the
     * unsupported path, where only init is called.
     */
    public ActivityHelper appHelper;

    /**
     * This is public and not final, so a subclass can supply its own controller. onCreate calls it
     * before it assigns any controller field.
     */
    public void createController(){
        controller = new SettingsController();
    }

    /**
     * With false, onResume never builds the consent dialog and goes straight to the eula_accepted
     * flag branch.
     */
    public boolean shouldShowCookiesPolicy(){
        return false;
    }

    public void reportError(String line, String message){
        app.onFinish();
    }

    /**
     * The screen size bits are masked out of screenLayout and compared with XLARGE. The platform
     * orders the size constants from small to extra-large, so only extra-large screens count as
     * multi-pane. For example, LARGE (3) is less than XLARGE (4), so the result is false.
     */
    @Override
    public boolean onIsMultiPane() {
        return (getResources().getConfiguration().screenLayout&android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Removes the preferences keyed preference_h and preference_f from the root screen. The null
     * checks cover XML files that lack them. removePreference only affects entries already on the
     * screen, so onPostCreate calls this again after each group of loads.
     */
    public final void removeHiddenPreferences(){
        Preference dummy = findPreference("preference_h");
        if(dummy != null)
            getPreferenceScreen().removePreference(dummy);

        dummy = findPreference("preference_f");
        if(dummy != null)
            getPreferenceScreen().removePreference(dummy);
    }

    /**
     * Builds the flat, single-pane preference UI after the base class has finished its own setup.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // On the unsupported path controller is null, so nothing below may run.
        if(unsupportedVersion)
            return;

        // In log mode or multi-pane, the empty statement keeps the header and fragment UI. Only
        // the else branch replaces it with the flat screen.
        if(AppUtils.logEnabled || onIsMultiPane())
            ;// no old GUI
        else{//reset the GUI
            // The layout is set before any preferences are added, replacing what the base class
            // showed.
            setContentView(R.layout.activity_settings);

            // pref_volume goes straight onto the root screen without a category heading.
            addPreferencesFromResource(R.xml.pref_volume);

            removeHiddenPreferences();

            // The first category is created here, already titled for floating buttons, and is
            // handed to the chain below.
            PreferenceCategory pc = new PreferenceCategory(this);
            pc.setTitle(R.string.pref_header_floating_buttons);

            // Each call takes the category returned by the previous call, one XML resource and the
            // title of the next section in the list. The last call passes the internal header,
            // whose XML is added straight to the root screen further down.
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_floating_buttons,
                    this, R.string.pref_header_volume_gui);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_volume_gui,
                    this, R.string.pref_header_behaviour);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_behaviour,
                    this, R.string.pref_header_volume_limit);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_volume_limiter,
                    this, R.string.pref_header_notification);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_notification,
                    this, R.string.pref_header_sidebar);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_sidebar,
                    this, R.string.pref_header_floating_menu);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_floating_menu,
                    this, R.string.pref_header_wearable);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_wear,
                    this, R.string.pref_header_permissions);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_permissions,
                    this, R.string.pref_header_debug);
            pc = LogPrefixBuilder.addHeaderCategory(this, pc, R.xml.pref_logbook,
                    this, R.string.pref_header_internal);

            // Only the category returned by the last call is added here. pref_internal then
            // follows it on the root screen.
            getPreferenceScreen().addPreference(pc);

            addPreferencesFromResource(R.xml.pref_internal);

            // The first removal only saw pref_volume. This second one also catches the hidden keys
            // brought in by the chained XMLs and by pref_internal.
            removeHiddenPreferences();

            // In this flat branch, settings are reloaded once the whole hierarchy exists. In the
            // fragment UI, attachFragment does the reload instead.
            controller.reloadSettings();
        }

        // Runs in both UI modes, but not on the unsupported path, which returns early.
        appHelper.onPostCreate();
    }

    /**
     * The order matters: the controller is created and filled in before super.onCreate, the
     * initial state is applied after it, and the intent import comes last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast fails if the application class is not a VolumeContext.
        app = (VolumeContext) getApplication();
        appHelper = app.createActivityHelper(this);
        app.onFinish();
        app.onFinish();

        // Only the upper bound of SDK_INT is tested here. With this flag set, the controller is
        // never created.
        unsupportedVersion = Build.VERSION.SDK_INT > 255;

        // super.onCreate still runs so the activity is valid. Then the helper is initialised, the
        // license is checked, and crashWithMessage gets, for SDK 300, the text "Phone android
        // version 300 is not in [18,255]".
        if(unsupportedVersion) {
            super.onCreate(savedInstanceState);
            getString(R.string.ad_mob_app_id);

            appHelper.init();

            LicenseChecker.checkLicense(this);

            String msg = "Phone android version "+ Build.VERSION.SDK_INT +" is not in "
                    +("["+18+","+ 255+"]");
            app.crashWithMessage(msg);
            return;
        }

        // All controller fields are set before super.onCreate, because that call builds the
        // headers and may restore fragments. Their onCreate calls attachFragment, which in turn
        // calls controller.reloadSettings.
        createController();
        controller.settingsActivity = this;
        // ready starts false. The reset-to-default menu action also lowers it while it rewrites
        // preferences and raises it afterwards.
        controller.ready = false;
        controller.serviceBound = false;
        // Zero means no remembered level, so the first unmute in onKeyDown jumps to the maximum
        // volume.
        controller.volumeBeforeMute = 0;
        controller.application = (VolumeContext) getApplicationContext();
        // state.init needs controller.application, so it must come after the assignment above.
        controller.state.init(controller.application);
        controller.checkOverlayPermission();

        dialog = null;
        super.onCreate(savedInstanceState);
        // The initial state is applied only after super.onCreate, because reading it goes through
        // controller.settingsActivity, which must be set up as an activity first.
        controller.applyStartOnBoot(VolumeSettings.isStartOnBootEnabled(controller.settingsActivity));

        // While removeFreeApp is false, this checks for another package. The package counts as
        // installed only if its launch intent resolves to at least one default activity, and then
        // an uninstall confirmation driven by UninstallListener is shown.
        if(!PreferenceManager.getDefaultSharedPreferences(controller.state.service).getBoolean("removeFreeApp", false)){
            PackageManager pm = getPackageManager();
            String packageName = "com.example.virtualvolume";
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry. The && short-circuits, so queryIntentActivities never receives null.
            Intent fullApp = pm.getLaunchIntentForPackage(packageName);
            boolean fullInstalled = fullApp != null
                && pm.queryIntentActivities(fullApp,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

            if(fullInstalled){
                int title = R.string.title_uninstall_free_if_payed_installed;
                int text = R.string.question_uninstall_free_if_payed_installed;
                int icon = R.mipmap.ic_launcher;
                int ok = R.string.uninstall;
                int cancel = R.string.no;
                UninstallListener listener
                        = new UninstallListener(controller);

                LicenseChecker.showConfirmDialog(SettingsActivity.this,
                    title, text, icon, ok, cancel, listener);
            }
        }

        // The up arrow starts hidden. onAttachFragment turns it on in single-pane mode.
        setHomeUpEnabled(false);

        // currentFragment is normally null here. It is set only if a fragment attached itself
        // during super.onCreate, and then the settings are reloaded for it.
        if(currentFragment != null)
            controller.reloadSettings();

        // An ACTION_VIEW intent with data is treated as a settings file to import.
        Intent intent = getIntent();
        if(intent != null){
            String action = intent.getAction();
            if(Intent.ACTION_VIEW.equals(action)){
                Uri data = intent.getData();
                if(data != null) {
                    // The URI is stored before the permission check, so onRequestPermissionsResult
                    // can still import it if permission is granted later.
                    pendingUri = data.toString();
                    boolean hasPermission = AppUtils.hasStoragePermission(controller.settingsActivity);
                    // Without permission, a message dialog driven by StoragePermissionListener is
                    // shown and the import is left to the permission result.
                    if(!hasPermission && !AppUtils.hasStoragePermission(controller.settingsActivity)){
                        LicenseChecker.showMessageDialog(controller.settingsActivity, R.string.app_name,
                                R.string.ask_read_files_permission, R.mipmap.ic_launcher,
                                new StoragePermissionListener(controller));
                    }
                    // With permission, the import happens at once. Any Throwable is logged and
                    // reported, and pendingUri is cleared either way so a later permission result
                    // cannot import the same file again.
                    if(hasPermission){
                        ContentResolver contentResolver = getContentResolver();
                        InputStream is = null;
                        try {
                            is = contentResolver.openInputStream(data);
                            controller.importSettings(is);
                        } catch(Throwable e) {
                            Log.i("SettingsActivity",
                                    "Read Settings error", e);
                            app.reportError("Read Settings error", e);
                        }
                        pendingUri = null;
                    }
                }
            }
        }
    }

    /**
     * Reloads the state, starts and binds the service, and settles the consent flag each time the
     * screen comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(unsupportedVersion)
            return;

        // Reloaded on every resume, so changes made while the screen was hidden show up.
        controller.state.loadSettings();
        // The service is started if it is not running, before bindVolumeService below tries to
        // bind it.
        if(!FVBS.isRunning(controller.settingsActivity))
            FVBS.startService(controller.settingsActivity);
        // Registered for the "volume_gui" action. onPause unregisters the same receiver, so the
        // calls stay paired.
        LocalBroadcaster.getInstance(controller.settingsActivity).registerReceiver(controller.volumeReceiver,
                new IntentFilter("volume_gui"));
        controller.checkOverlayPermission();
        controller.refreshAccessibilityState();
        controller.bindVolumeService();
        // The DND access state is saved as "p_dnd". The UI update is posted to controller.handler,
        // so it runs after this resume pass ends.
        boolean dndEnabled = controller.isDndAccessGranted();
        controller.state.writeBoolPref("p_dnd", dndEnabled);
        controller.handler.post(new DndStateRunnable(controller, dndEnabled));
        controller.setDefaultPreferences();
        controller.refreshBatteryOptimization();

        // Only taken when a subclass returns true from shouldShowCookiesPolicy.
        if(shouldShowCookiesPolicy()) {
            AlertDialog eulaDialog = null;
            final String appName = getString(R.string.app_name);
            String title = getString(R.string.cookies_policy_title);
            String msg = getString(R.string.cookies_policy_info, appName);

            // The dialog appears only while eula_accepted is unset. Once it is set, only the
            // listener notification runs.
            if (!CompatHelper.getPreferenceBoolean(this, "eula_accepted")) {
                // Show the Eula
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(title);

                SpannableString message = new SpannableString(msg);
                // Linkify adds URL spans to the message text. The movement method set after show()
                // makes them clickable.
                Linkify.addLinks(message, Linkify.WEB_URLS);

                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(R.string.accept,
                        new EulaAcceptListener(this, this, "eula_accepted"));
                builder.setNegativeButton(R.string.decline,
                        new EulaDeclineListener(this));
                builder.setOnCancelListener(
                        new EulaCancelListener(this));

                eulaDialog = builder.create();
                eulaDialog.show();

                //need to make the links clickable
                TextView eulaView = eulaDialog.findViewById(android.R.id.message);
                // The message TextView exists only after show() has built the dialog content, so
                // this lookup must follow show().
                eulaView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                CompatHelper.notifyListener(this);
            }

            // Stored so onPause and onSetupStep can dismiss it. It stays null when the flag was
            // already set.
            dialog = eulaDialog;
        }else{
            // Without the policy dialog, the flag is persisted if it is missing. Both branches
            // pass this activity to CompatHelper as the listener.
            if (CompatHelper.getPreferenceBoolean(this, "eula_accepted")){
                CompatHelper.notifyListener(this);
            }else{
                CompatHelper.persistFlagAndNotify(this, this, "eula_accepted");
            }
        }

        // The helper's resume runs last, after the controller and the dialog are ready.
        appHelper.onResume();
    }

    /**
     * Undoes what onResume set up, but only when the activity is supported.
     */
    @Override
    public void onPause() {
        // The receiver and the binding exist only when the version is supported, so the unregister
        // is guarded by the same flag.
        if(!unsupportedVersion) {
            LocalBroadcaster.getInstance(controller.settingsActivity).unregisterReceiver(controller.volumeReceiver);
            controller.unbindVolumeService();

            // The dialog is dismissed so it does not stay attached to a paused activity. If the
            // flag is still unset, onResume shows it again.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            appHelper.onPause();
        }
        // Cleared even on the unsupported path. Until a fragment re-attaches,
        // findPreferenceInFragment falls back to the activity's own screen.
        currentFragment = null;
        super.onPause();
    }

    /**
     * Loads the header list from pref_headers. On the unsupported path the list stays empty.
     */
    @Override
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        if(unsupportedVersion)
            return;

        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * PreferenceActivity only creates the fragments accepted here. Every concrete fragment
     * declared in this class is listed, and a new one named in pref_headers must be added too.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        return VolumePreferenceFragment.class.getName().equals(fragmentName)
               || BehaviourPreferenceFragment.class.getName().equals(fragmentName)
               || FloatingMenuPreferenceFragment.class.getName().equals(fragmentName)
               || InternalPreferenceFragment.class.getName().equals(fragmentName)
               || PermissionsPreferenceFragment.class.getName().equals(fragmentName)
               || VolumeLimiterPreferenceFragment.class.getName().equals(fragmentName)
               || LogbookPreferenceFragment.class.getName().equals(fragmentName)
               || SidebarPreferenceFragment.class.getName().equals(fragmentName)
               || NotificationPreferenceFragment.class.getName().equals(fragmentName)
               || WidgetPreferenceFragment.class.getName().equals(fragmentName)
               || WearPreferenceFragment.class.getName().equals(fragmentName)
               || FloatingButtonsPreferenceFragment.class.getName().equals(fragmentName)
                || VolumeGUIPreferenceFragment.class.getName().equals(fragmentName)
                ;
    }

    /**
     * Dismisses any open dialog first, then forwards the step to the controller. Step 0 also
     * closes the activity, after the controller has seen it.
     */
    @Override
    public void onSetupStep(int step) {
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        controller.onSetupStep(step);

        if(step == 0){
            finish();
            return;
        }
    }

    /**
     * Only request code 2710 is handled, and any other code does nothing here. An empty
     * grantResults, as from a cancelled request, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                           String[] permissions, int[] grantResults) {
        if(requestCode == 2710) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant with no pending URI does nothing further.
                if(pendingUri != null){
                    boolean imported = false;
                    try {
                        Uri parse = Uri.parse(pendingUri);
                        if(parse != null) {
                            ContentResolver contentResolver = getContentResolver();
                            controller.importSettings(contentResolver.openInputStream(parse));
                            imported = true;
                        }
                    } catch(Throwable e) {
                        Log.i("SettingsActivity", "Read Settings error", e);
                        app.reportError("Read Settings error", e);
                    }

                    // imported stays false when opening or importing throws, and a long toast then
                    // reports the failure.
                    if(!imported){
                        Toast.makeText(this, R.string.settings_import_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.permission_not_granted,
                        Toast.LENGTH_LONG).show();
            }
            // Cleared whether the permission was granted or denied, so a stale URI is never
            // imported later.
            pendingUri = null;
        }
    }

    /**
     * Only the request code reaches the controller. The share chooser started with 2712 returns
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        controller.handleActivityResult(requestCode);
    }

    /**
     * Uses the activity's own screen unless log mode or multi-pane is on and a fragment is
     * attached. This matches the split in onPostCreate between the flat screen and the fragment UI.
     */
    public Preference findPreferenceInFragment(CharSequence key){
        // Even in fragment mode, a null currentFragment, as after onPause, sends the lookup to the
        // activity's own screen.
        if ((currentFragment == null)
                || !(AppUtils.logEnabled || onIsMultiPane()))
            return findPreference(key);
        else
            return currentFragment.findPreference(key);
    }

    /**
     * Fragments call this from onCreate, onStart and onResume, so reloadSettings can run several
     * times per display. The null check covers the unsupported path, where the controller never
     * exists.
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public void attachFragment(PreferenceFragment f){
        currentFragment = f;
        {
            if(controller != null)
                controller.reloadSettings();
        }
    }

    /**
     * getActionBar returns null under themes without an action bar, hence the check.
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public final void setHomeUpEnabled(boolean enable){
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(enable);
    }

    /**
     * In single-pane mode a fragment replaces the header list, so the up arrow is shown. In
     * multi-pane mode the headers stay visible and the arrow is hidden.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        setHomeUpEnabled(!onIsMultiPane());
    }

    /**
     * The base back handling runs first. In log mode the up arrow is then hidden again.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if(AppUtils.logEnabled) {
            setHomeUpEnabled(false);
        }
    }

    /**
     * Public and non-final, so a subclass can return a different logbook activity.
     */
    public Class<?> getLogbookClass(){
        return ShowLogbookActivity.class;
    }

    /**
     * Public and non-final, so a subclass can return a different whitelist activity.
     */
    public Class<?> getAppWhiteListClass(){
        return AppWhiteListActivity.class;
    }

    /**
     * Forwards the change to appHelper.onStateChanged.
     */
    public void notifyAppStateChanged(){
        appHelper.onStateChanged();
    }

    /**
     * Each concrete fragment below only names its XML resource, and BasePreferenceFragment does
     * the loading and registering. Its class name must also be accepted by isValidFragment.
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class VolumePreferenceFragment
            extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_volume;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class VolumeGUIPreferenceFragment
            extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_volume_gui;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class FloatingButtonsPreferenceFragment
            extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_floating_buttons;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class WearPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_wear;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class SidebarPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_sidebar;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class PermissionsPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_permissions;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class InternalPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_internal;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class LogbookPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_logbook;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class FloatingMenuPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_floating_menu;
        }
    }

    /**
     * pref_widget is not among the resources loaded by the flat screen in onPostCreate, so these
     * settings appear only in the fragment UI.
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class WidgetPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_widget;
        }
    }

    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_notification;
        }
    }

    /**
     * This fragment keeps the behaviour settings
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class BehaviourPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_behaviour;
        }
    }

    /**
     * This fragment keeps the volume limiter settings
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)
    public static class VolumeLimiterPreferenceFragment extends BasePreferenceFragment {

        @Override
        public int getPreferenceResource() {
            return R.xml.pref_volume_limiter;
        }
    }

    /**
     * Loads one XML resource, removes the hidden keys and registers with the host. Casting
     * getActivity() assumes the host is always a SettingsActivity.
     */
    @TargetApi(Build. VERSION_CODES.HONEYCOMB)

    public static abstract class BasePreferenceFragment
            extends PreferenceFragment {

        public abstract int getPreferenceResource();

        /**
         * The order matters: the resource is loaded, the options menu is enabled, the fragment
         * attaches, and then the two hidden keys are dropped from this fragment's own screen.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int res = getPreferenceResource();

            // Load the general preferences from an XML resource
            addPreferencesFromResource(res);
            // Needed so onOptionsItemSelected below receives the up arrow.
            setHasOptionsMenu(true);

            ((SettingsActivity) getActivity()).attachFragment(this);

            // These are the same two keys as removeHiddenPreferences, so the lists must stay in
            // step.
            Preference dummy = findPreference("preference_h");
            if(dummy != null)
                getPreferenceScreen().removePreference(dummy);

            dummy = findPreference("preference_f");
            if(dummy != null)
                getPreferenceScreen().removePreference(dummy);
        }

        /**
         * onPause in the activity clears currentFragment, so the fragment attaches again on resume
         * and on start.
         */
        @Override
        public void onResume() {
            super.onResume();
            ((SettingsActivity) getActivity()).attachFragment(this);
        }

        @Override
        public void onStart() {
            super.onStart();
            ((SettingsActivity) getActivity()).attachFragment(this);
        }

        /**
         * The up arrow is turned into a synthetic BACK key press. The fragment returns true to
         * consume the item, and other items go to the base class.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // A down event and an up event for BACK are sent through the view's input
                // connection into normal key dispatch, so the activity's back handling runs as for
                // a real key.
                BaseInputConnection ic = new BaseInputConnection(getView(), true);
                KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent e2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                ic.sendKeyEvent(e);
                ic.sendKeyEvent(e2);

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appHelper.onDestroy();
    }

    /**
     * When supported, the crash-test and advertisement items are hidden. On the unsupported path
     * they stay visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(!unsupportedVersion) {
            menu.findItem(R.id.action_send_me_a_crash).setVisible(false);
            menu.findItem(R.id.action_remove_advertisement).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Branches without their own return fall through to the base class result at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_more_apps) {
            AppUtils.openDeveloperPage(this);
            return true;
        }
        // The item is consumed even when the service is unbound, and then nothing is reset.
        if (id == R.id.action_reset_to_default_position) {
            if(controller.serviceBound)
                controller.volumeService.resetPositions();
            return true;
        }
        // ready is lowered while display defaults are loaded and saved and each key below is
        // rewritten from its resource default. It is raised only after setDefaultPreferences.
        if (id == R.id.action_reset_to_default) {
            controller.ready = false;
            VolumeSettings state = controller.state;
            state.loadDisplayDefaults();
            state.saveSettings();

            // Keys not listed here are not touched by these calls, so this list must follow the
            // preference XMLs.
            controller.setPreferenceDefault("cnvol", R.bool.p_cnvol_default_value);
            controller.setPreferenceDefault("crvor", R.bool.p_crvor_default_value);
            controller.setPreferenceDefault("ccvoc", R.bool.p_cnvol_default_value);
            controller.setPreferenceDefault("volume_limiter", R.bool.p_volume_limiter_default_value);
            controller.setPreferenceDefault("volume_limit", R.integer.p_volume_limit_default_value);
            controller.setPreferenceDefault("volume_limiter_rate", R.integer.p_volume_limiter_checking_rate_default_value);
            controller.setPreferenceDefault("volume_limiter_vol", R.bool.p_volume_limiter_vibrate_on_limit_default_value);
            controller.setPreferenceDefault("volume_limiter_smol", R.bool.p_volume_limiter_show_message_on_limit_default_value);
            controller.setPreferenceDefault("show_buttons", R.bool.p_show_buttons_default_value);
            controller.setPreferenceDefault("transparency", R.integer.p_transparency_default_value);
            controller.setPreferenceDefault("color", R.color.p_color_default_value);
            controller.setPreferenceDefault("bge_color", R.bool.p_bge_color_default_value);
            controller.setPreferenceDefault("bg_color", R.color.p_bg_color_default_value);
            controller.setPreferenceDefault("bg_only", R.bool.p_bg_only_default_value);
            controller.setPreferenceDefault("size", R.integer.p_size_default_value);
            controller.setPreferenceDefault("double_size", R.bool.p_double_size_default_value);
            controller.setPreferenceDefault("two_buttons", R.bool.p_two_buttons_default_value);
            controller.setPreferenceDefault("mute_button", R.bool.p_mute_button_default_value);
            controller.setPreferenceDefault("free_move_buttons", R.bool.p_free_move_buttons_default_value);
            controller.setPreferenceDefault("only_mute_button", R.bool.p_only_mute_button_default_value);
            controller.setPreferenceDefault("slim_buttons", R.bool.p_slim_buttons_default_value);
            controller.setPreferenceDefault("native_gui", R.bool.p_native_gui_default_value);
            controller.setPreferenceDefault("auto_hide_gui", R.bool.p_volume_gui_auto_hide_default_value);
            controller.setPreferenceDefault("auto_hide_gui_delay", R.integer.p_volume_gui_auto_hide_delay_default_value);
            controller.setPreferenceDefault("volume_gui_bg_color", R.color.p_volume_gui_bg_color_default_value);
            controller.setPreferenceDefault("volume_gui_bgb_color", R.color.p_volume_gui_bgb_color_default_value);
            controller.setPreferenceDefault("v_gui_move_delay", R.integer.p_delay_starting_movement_v_gui_default_value);
            controller.setPreferenceDefault("show_my_gui_ovc", R.bool.p_show_my_gui_ovc_default_value);
            controller.setPreferenceDefault("show_notification", R.bool.p_show_notification_default_value);
            controller.setPreferenceDefault("notification_min_priority", R.bool.p_notification_min_priority_default_value);
            controller.setPreferenceDefault("show_notification_icons", R.bool.p_show_notification_icons_default_value);
            controller.setPreferenceDefault("show_notification_icon_empty", R.bool.p_show_notification_icon_empty_default_value);
            controller.setPreferenceDefault("show_notification_top", R.bool.p_show_notification_on_top_default_value);
            controller.setPreferenceDefault("show_buttons_notification", R.bool.p_show_buttons_in_notification_default_value);
            controller.setPreferenceDefault("show_volume_type_notification", R.bool.p_show_vt_in_notification_default_value);
            controller.setPreferenceDefault("show_bar_notification", R.bool.p_show_bar_in_notification_default_value);
            controller.setPreferenceDefault("n_level_pos", R.integer.p_n_level_pos_default_value);
            controller.setPreferenceDefault("show_volume_in_percentage", R.bool.p_show_volume_in_percentage_default_value);
            controller.setPreferenceDefault("e_n_color", R.bool.p_bge_color_default_value);
            controller.setPreferenceDefault("n_transparency", R.integer.p_transparency_default_value);
            controller.setPreferenceDefault("n_color", R.color.p_color_default_value);
            controller.setPreferenceDefault("n_color1", R.color.p_color1_default_value);
            controller.setPreferenceDefault("n_bg_color", R.color.p_bg_n_color_default_value);
            controller.setPreferenceDefault("n_vibrate_ocv", R.bool.p_n_vibrate_on_change_volume_default_value);
            controller.setPreferenceDefault("rate", R.integer.p_two_buttons_repeat_rate_default_value);
            controller.setPreferenceDefault("double_click", R.bool.p_double_click_mute_default_value);
            controller.setPreferenceDefault("speed", R.integer.p_speed_double_click_default_value);
            controller.setPreferenceDefault("mobile_volume_update_delay", R.integer.p_mobile_volume_update_delay_default_value);
            controller.setPreferenceDefault("show_gui", R.bool.p_show_gui_on_volume_changes_default_value);
            controller.setPreferenceDefault("vibrate_osm", R.bool.p_vibrate_on_start_moving_default_value);
            controller.setPreferenceDefault("vibrate_ocv", R.bool.p_vibrate_on_change_volume_default_value);
            controller.setPreferenceDefault("whitelist", R.bool.p_volume_icon_auto_show_default_value);
            controller.setPreferenceDefault("notify_all_windows_change", R.bool.p_notify_all_window_change_default_value);
            controller.setPreferenceDefault("is_whitelist", R.bool.p_app_list_is_white_default_value);
            controller.setPreferenceDefault("delay", R.integer.p_delay_starting_movement_default_value);
            controller.setPreferenceDefault("side", R.bool.p_anchor_side_x_default_value);
            controller.setPreferenceDefault("sideY", R.bool.p_anchor_side_y_default_value);
            controller.setPreferenceDefault("floating_menu", R.bool.p_floating_menu_default_value);
            controller.setPreferenceDefault("hide_button_duration", R.integer.p_hide_button_duration_default_value);
            controller.setPreferenceDefault("show_sidebar", R.bool.p_show_sidebar_default_value);
            controller.setPreferenceDefault("sb_always_change", R.bool.p_sb_always_change_default_value);
            controller.setPreferenceDefault("sb_size_w", R.integer.p_sb_size_w_default_value);
            controller.setPreferenceDefault("sb_size_h", R.integer.p_sb_size_h_default_value);
            controller.setPreferenceDefault("sb_position_h", R.integer.p_sb_position_h_default_value);
            controller.setPreferenceDefault("sb_margin", R.integer.p_sb_margin_default_value);
            controller.setPreferenceDefault("sb_position", R.integer.p_sb_position_default_value);
            controller.setPreferenceDefault("e_sb_color", R.bool.p_sbe_color_default_value);
            controller.setPreferenceDefault("sb_transparency", R.integer.p_transparency_default_value);
            controller.setPreferenceDefault("sb_color", R.color.p_color_default_value);
            controller.setPreferenceDefault("sb_bg_color", R.color.p_bg_color_default_value);
            controller.setPreferenceDefault("show_all_windows_change", R.bool.p_show_all_windows_change_default_value);
            controller.setPreferenceDefault("e_events_logbook", R.bool.p_e_events_logbook_default_value);
            controller.setPreferenceDefault("e_events_logbook_dob", R.bool.p_e_events_logbook_dob_default_value);
            controller.setPreferenceDefault("preference_listener", R.bool.p_use_preference_listener_default_value);
            controller.setPreferenceDefault("e_wear", R.bool.p_e_wear_default_value);
            controller.setPreferenceDefault("e_wr_color", R.bool.p_e_wear_default_value);
            controller.setPreferenceDefault("wr_color", R.color.p_color_default_value);
            controller.setPreferenceDefault("wr_bg_color", R.color.p_bg_color_default_value);

            // Runs after every explicit default, then ready is restored.
            controller.setDefaultPreferences();
            controller.ready = true;
            return true;
        }
        // Request code 2711 is passed to the mail helper, and the result falls through to the base
        // class.
        if (id == R.id.action_send_me_an_email) {
            AppUtils.sendFeedbackEmail(this, app, 2711);
        }
        else if(id == R.id.action_share_settings){
            // Settings are exported into the cache directory as share/settings.vvs. The matching
            // cache URI is sent with a read grant, so the receiving app can open it.
            String exportPath = "share";
            String settingsExportPath = exportPath +File.separator+"settings.vvs";
            if(AppUtils.exportSettings(app, exportPath, "settings.vvs")) {
                Uri uri = app.getCacheUri(settingsExportPath);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.setType("*/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser uses request code 2712, which later arrives in onActivityResult. If
                // the export fails, a short toast is shown instead.
                startActivityForResult(Intent.createChooser(sendIntent,
                        getResources().getText(R.string.action_share_settings)),
                        2712);
            }else {
                Toast.makeText(this, R.string.share_settings_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if(id == R.id.action_rate_app){
            AppUtils.openPlayStore(this, null);
            return true;
        }
        else if(id == R.id.action_send_me_a_crash){
            app.crashTest();
            Toast.makeText(this, R.string.sent,
                    Toast.LENGTH_SHORT).show();
        }
        else if(id == R.id.action_remove_advertisement){
            AppUtils.openPlayStore(this, "com.example.virtual.volume");
            return true;
        }
        else if(id == R.id.action_license){
            // A WebView shows the bundled asset licenses.html inside a cancelable dialog.
            String title = getString(R.string.action_license);

            WebView wv = new WebView(this);
            wv.loadUrl("file:///android_asset/licenses.html");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setView(wv);
            builder.setCancelable(true);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(R.string.ok,
                    new DialogOkListener());
            builder.setOnCancelListener(new CancelListener());

            // This local variable shadows the dialog field, so onPause does not dismiss the
            // license dialog.
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if(id == R.id.action_app_whitelist){
            // The controller opens the app whitelist screen.
            controller.openWhitelistActivity();
        }

        // Reached by the mail, share, crash-test, license and whitelist branches and by unknown
        // items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * While the service is bound, the volume keys change the service volume directly and are
     * consumed. Other keys, and all keys while unbound, go to the helper and then the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // return true and stop removing the activity if the volume keys are pressed
        boolean callSuper = true;
        // The current and maximum volume are read fresh from the service on each press.
        if(controller.serviceBound) {
            int current = controller.volumeService.getCurrentVolume();
            int max = controller.volumeService.getMaxCurrentVolume();
            switch(keyCode){
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    // The volume is clamped at the ends: at 0, DOWN stays at 0, and at max, UP
                    // stays at max. The seek bars are then updated before the service volume is
                    // set.
                    if(current > 0)
                        current -= 1;

                    controller.updateSeekBars(current, max);
                    controller.setServiceVolume(current, max);
                    callSuper = false;
                }
                break;

                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if(current < max)
                        current += 1;

                    controller.updateSeekBars(current, max);
                    controller.setServiceVolume(current, max);
                    callSuper = false;
                }
                break;

                // Mute toggles the volume. From 5 it saves 5 and sets 0. At 0 it restores 5 and
                // clears the saved value, and with nothing saved it jumps to max, for example 15.
                case KeyEvent.KEYCODE_VOLUME_MUTE: {
                    if (current == 0) {
                        current = controller.volumeBeforeMute;
                        if (current == 0)
                            current = max;

                        controller.volumeBeforeMute = 0;
                    } else {
                        controller.volumeBeforeMute = current;
                        current = 0;
                    }

                    controller.updateSeekBars(current, max);
                    controller.setServiceVolume(current, max);
                    callSuper = false;
                }
                break;
            }
        }
        // Returning true without calling the base class consumes the volume key.
        if(callSuper) {
            appHelper.onKeyPress();
            return super.onKeyDown(keyCode, keyEvent);
        }
        else
            return true;
    }
}
