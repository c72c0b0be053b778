/*
 * Drives the preference screen of the settings activity. It attaches itself as change and click
 * listener to each preference found in the fragment, keeps the shared VolumeSettings singleton in
 * step with stored values, and enables or disables dependent preferences after each change.
 * Changes are also forwarded to the bound FVBS service, and written to a logbook when that option
 * is on. Permission screens for overlay, accessibility, do-not-disturb and battery optimization
 * are opened with request codes that come back through handleActivityResult, which re-reads each
 * permission and updates stored values and checkboxes. settingsActivity and application must be
 * assigned before nearly any method runs, since those methods dereference them.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.rarepebble.colorpicker.ColorPreference;

import it.claudio.chimera.virtual.volume.R;
import it.claudio.chimera.volume.FVBS;
import it.claudio.chimera.volume.SettingsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import util.preference.SeekBarPreference;

/**
 * Implements both listener interfaces, so one instance serves every bound preference. Each
 * callback switches on the preference key. A new preference therefore needs binding in
 * setDefaultPreferences and handling of its key in the callbacks.
 */
@SuppressWarnings({"deprecation"})
public class SettingsController implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    // Shared singleton holding the loaded preference values. updatePreferenceStates calls
    // loadSettings before reading any flag, so the flags match storage only after that reload.
    public final VolumeSettings state = VolumeSettings.INSTANCE;

    // Built with the no-argument constructor, so it posts to the Looper of the thread that
    // constructs this controller. The posted Runnables touch preference views, which Android
    // allows only on the UI thread.
    public final Handler handler = new Handler();

    // Held false while setDefaultPreferences binds preferences. While it is false,
    // onPreferenceChange skips the setup call, service forwarding and logbook, so replaying stored
    // values at bind time only refreshes list summaries.
    public boolean ready;
    // Cached by syncVolumeFromService, which runs only while bound. Until then it stays null and
    // updateSeekBars does nothing.
    public SeekBarPreference volumePreference;

    // Set true in onServiceBound and false on unbind or disconnect. Every call on volumeService
    // below is guarded by this flag.
    public boolean serviceBound;
    public FVBS volumeService;

    // Source of every preference lookup, dialog, toast and activity launch here. It must be set
    // before setDefaultPreferences runs.
    public SettingsActivity settingsActivity;
    // Level saved by the mute key on the settings screen, restored by the next mute key.
    public int volumeBeforeMute;
    // Receives onSetup on each change once ready is true, takes error reports, and supplies the
    // package manager used to probe for the accessibility settings screen.
    public VolumeContext application;

    public int pendingRequestCode;

    // Step 0 does nothing. Any other step reconciles show_buttons with the overlay permission: it
    // takes the checkbox value, or the stored flag when the checkbox is absent, forces it false
    // without the permission, and writes it to both state and checkbox. Step 1 also resets display
    // defaults first and enables the boot receiver last. Example: step 2 with show_buttons checked
    // but no overlay permission leaves it unchecked and notifies a bound service with the
    // "eula_accepted" key.
    public void onSetupStep(int setupStep) {
        if (setupStep != 0) {
            // Runs before the reconciliation below, which falls back to state.showButtons when the
            // checkbox is absent.
            if (setupStep == 1) {
                state.loadDisplayDefaults();
                state.saveSettings();
            }
            boolean checked = false;
            CheckBoxPreference cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_buttons");
            if (cbp != null) {
                checked = cbp.isChecked();
            } else {
                checked = state.showButtons;
            }
            if (!LicenseChecker.canDrawOverlays(settingsActivity)) {
                checked = false;
            }
            state.setShowButtons(checked);
            cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_buttons");
            if (cbp != null) {
                cbp.setChecked(checked);
            }
            // Recomputes enabled states from storage after the show_buttons write, so dependent
            // button options follow it.
            updatePreferenceStates();
        }
        // Runs after the reconciliation above, so a bound service is notified only once the state
        // has been written.
        if (setupStep != 0 && serviceBound) {
            volumeService.onPreferenceKeyChanged("eula_accepted");
        }
        if (setupStep == 1) {
            AppUtils.setBootReceiverEnabled(settingsActivity, true);
        }
    }

    // Binds every known key, then wires the click-only preferences, with ready held false
    // throughout. Keys passed 0 only get the change listener. Keys with a default resource also
    // have their stored value replayed through onPreferenceChange. Keys missing from the current
    // fragment are skipped by bindPreference and by the null checks, so the same method serves any
    // subset of the screen.
    public final void setDefaultPreferences() {
        ready = false;

        bindPreference("current_volume", 0);
        bindPreference("cnvol", 0);
        bindPreference("crvor", 0);
        bindPreference("ccvoc", 0);
        bindPreference("show_buttons", R.bool.p_show_buttons_default_value);
        bindPreference("transparency", 0);
        bindPreference("color", 0);
        bindPreference("bge_color", 0);
        bindPreference("bg_color", 0);
        bindPreference("bg_only", 0);
        bindPreference("size", 0);
        bindPreference("double_size", R.bool.p_double_size_default_value);
        bindPreference("two_buttons", R.bool.p_two_buttons_default_value);
        bindPreference("mute_button", R.bool.p_mute_button_default_value);
        bindPreference("free_move_buttons", R.bool.p_free_move_buttons_default_value);
        bindPreference("only_mute_button", R.bool.p_only_mute_button_default_value);
        bindPreference("slim_buttons", R.bool.p_slim_buttons_default_value);
        bindPreference("native_gui", R.bool.p_native_gui_default_value);
        bindPreference("auto_hide_gui", R.bool.p_volume_gui_auto_hide_default_value);
        bindPreference("auto_hide_gui_delay", 0);
        bindPreference("volume_gui_bg_color", 0);
        bindPreference("volume_gui_bgb_color", 0);
        bindPreference("v_gui_move_delay", 0);
        bindPreference("show_my_gui_ovc", 0);
        bindPreference("show_notification", R.bool.p_show_notification_default_value);
        bindPreference("notification_min_priority", R.bool.p_notification_min_priority_default_value);
        bindPreference("show_notification_icons", R.bool.p_show_notification_icons_default_value);
        bindPreference("show_notification_icon_empty", R.bool.p_show_notification_icon_empty_default_value);
        bindPreference("show_notification_top", R.bool.p_show_notification_on_top_default_value);
        bindPreference("show_buttons_notification", R.bool.p_show_buttons_in_notification_default_value);
        bindPreference("show_volume_type_notification", R.bool.p_show_vt_in_notification_default_value);
        bindPreference("show_bar_notification", R.bool.p_show_bar_in_notification_default_value);
        bindPreference("show_volume_in_percentage", R.bool.p_show_volume_in_percentage_default_value);
        bindPreference("n_level_pos", R.integer.p_n_level_pos_default_value);
        bindPreference("e_n_color", 0);
        bindPreference("n_transparency", 0);
        bindPreference("n_color", 0);
        bindPreference("n_color1", 0);
        bindPreference("n_bg_color", 0);
        bindPreference("n_vibrate_ocv", R.bool.p_n_vibrate_on_change_volume_default_value);
        bindPreference("volume_limiter", R.bool.p_volume_limiter_default_value);
        bindPreference("volume_limit", 0);
        bindPreference("volume_limiter_rate", 0);
        bindPreference("volume_limiter_vol", R.bool.p_volume_limiter_vibrate_on_limit_default_value);
        bindPreference("volume_limiter_smol", R.bool.p_volume_limiter_show_message_on_limit_default_value);
        bindPreference("rate", 0);
        bindPreference("double_click", R.bool.p_double_click_mute_default_value);
        bindPreference("speed", 0);
        bindPreference("mobile_volume_update_delay", R.integer.p_mobile_volume_update_delay_default_value);
        bindPreference("show_gui", R.bool.p_show_gui_on_volume_changes_default_value);
        bindPreference("vibrate_osm", R.bool.p_vibrate_on_start_moving_default_value);
        bindPreference("vibrate_ocv", R.bool.p_vibrate_on_change_volume_default_value);
        bindPreference("whitelist", 0);
        bindPreference("notify_all_windows_change", 0);
        // p_app_whitelist launches an activity rather than holding a value, so it gets only the
        // click listener.
        Preference pr = settingsActivity.findPreferenceInFragment("p_app_whitelist");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        bindPreference("is_whitelist", 0);
        bindPreference("postion", R.bool.p_lock_position_default_value);
        bindPreference("delay", 0);
        bindPreference("side", R.bool.p_anchor_side_x_default_value);
        bindPreference("sideY", R.bool.p_anchor_side_y_default_value);
        bindPreference("show_sidebar", R.bool.p_show_sidebar_default_value);
        bindPreference("sb_always_change", R.bool.p_sb_always_change_default_value);
        bindPreference("sb_size_w", R.integer.p_sb_size_w_default_value);
        bindPreference("sb_size_h", R.integer.p_sb_size_h_default_value);
        bindPreference("sb_position_h", R.integer.p_sb_position_h_default_value);
        bindPreference("sb_margin", R.integer.p_sb_margin_default_value);
        bindPreference("sb_position", R.integer.p_sb_position_default_value);
        bindPreference("e_sb_color", R.bool.p_sbe_color_default_value);
        bindPreference("sb_transparency", R.integer.p_transparency_default_value);
        bindPreference("sb_color", 0);
        bindPreference("sb_bg_color", 0);
        bindPreference("floating_menu", R.bool.p_floating_menu_default_value);
        bindPreference("hide_button_duration", 0);
        bindPreference("show_all_windows_change", R.bool.p_show_all_windows_change_default_value);
        bindPreference("e_events_logbook", R.bool.p_e_events_logbook_default_value);
        bindPreference("e_events_logbook_dob", R.bool.p_e_events_logbook_dob_default_value);
        pr = settingsActivity.findPreferenceInFragment("show_logbook");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        bindPreference("preference_listener", 0);
        pr = settingsActivity.findPreferenceInFragment("show_info");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        bindPreference("e_wear", 0);
        pr = settingsActivity.findPreferenceInFragment("open_playstore_on_wear");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        bindPreference("e_wr_color", 0);
        bindPreference("wr_color", 0);
        bindPreference("wr_bg_color", 0);

        // p_accessibility_service_settings, p_draw_overlay and p_dnd open system settings screens
        // on click instead of storing a value through the change listener.
        pr = settingsActivity.findPreferenceInFragment("p_accessibility_service_settings");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        pr = settingsActivity.findPreferenceInFragment("p_draw_overlay");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        pr = settingsActivity.findPreferenceInFragment("p_dnd");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        // p_sob switches the boot receiver directly in onPreferenceClick, with no stored-value
        // replay.
        pr = settingsActivity.findPreferenceInFragment("p_sob");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        pr = settingsActivity.findPreferenceInFragment("p_bopt");
        if (pr != null) {
            pr.setOnPreferenceClickListener(this);
        }
        // ready turns true only after every bind, so none of the replays above called
        // application.onSetup or notified the service.
        ready = true;
        updatePreferenceStates();
    }

    // Reloads the singleton from storage, then derives one enabled flag per preference from its
    // fields and from AppUtils flags, and applies each flag when the preference is in the
    // fragment. It only toggles enabled state and never writes values. Because it reads storage,
    // it must run after a change is persisted, which is why onPreferenceChange posts it instead of
    // calling it inline.
    public final void updatePreferenceStates() {
        state.loadSettings();

        // When a notification is shown, canShowVolumeGui stays true. Otherwise it holds only with a
        // single floating button, i.e. buttons on and two_buttons off.
        boolean canShowVolumeGui = true;
        canShowVolumeGui = state.showNotification? canShowVolumeGui: canShowVolumeGui && state.showButtons && !state.twoButtons;

        // The three change-volume keys need at least one control surface: buttons, sidebar,
        // notification or wearEnabled. Example: only the sidebar on gives true; all four off
        // disables cnvol, crvor and ccvoc.
        boolean isControl = state.showButtons || state.showSidebar || state.showNotification || state.wearEnabled;
        Preference pr = settingsActivity.findPreferenceInFragment("cnvol");
        if (pr != null) {
            pr.setEnabled(isControl);
        }

        pr = settingsActivity.findPreferenceInFragment("crvor");
        if (pr != null) {
            pr.setEnabled(isControl);
        }

        pr = settingsActivity.findPreferenceInFragment("ccvoc");
        if (pr != null) {
            pr.setEnabled(isControl);
        }

        boolean tmpPref = state.showButtons || state.showNotification;
        pr = settingsActivity.findPreferenceInFragment("transparency");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // The button color is disabled when bgeColor and bgOnly are both on. Example: showButtons
        // true, bgeColor true and bgOnly true yields false.
        tmpPref = state.showButtons && !(state.bgeColor && state.bgOnly);
        pr = settingsActivity.findPreferenceInFragment("color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("bge_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // bg_color needs buttons, plus bgeColor on, or a shown notification or sidebar whose own
        // color switch is off. Example: showButtons and showNotification on, with bgeColor and
        // notificationEColor off, gives true.
        tmpPref = (state.showButtons
                && (state.bgeColor
                    || (state.showNotification && !state.notificationEColor)
                    || (state.showSidebar && !state.sidebarEColor)));
        pr = settingsActivity.findPreferenceInFragment("bg_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showButtons && state.bgeColor);
        pr = settingsActivity.findPreferenceInFragment("bg_only");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("size");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("double_size");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        pr = settingsActivity.findPreferenceInFragment("native_gui");
        if (pr != null) {
            pr.setEnabled(canShowVolumeGui);
        }

        // show_gui stays editable with buttons off whenever AppUtils.debugFlag is set.
        tmpPref = AppUtils.debugFlag || state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("show_gui");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("two_buttons");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // mute_button and rate need two buttons, while only_mute_button needs a single button. So
        // whenever showButtons is on, exactly one side of this pair is editable.
        tmpPref = state.showButtons && state.twoButtons;
        pr = settingsActivity.findPreferenceInFragment("mute_button");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // free_move_buttons is also blocked when onlyMuteButton is stored true, even though that
        // option itself is disabled in two-button mode.
        tmpPref = state.showButtons && state.twoButtons && !state.onlyMuteButton;
        pr = settingsActivity.findPreferenceInFragment("free_move_buttons");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && !state.twoButtons;
        pr = settingsActivity.findPreferenceInFragment("only_mute_button");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && state.twoButtons;
        pr = settingsActivity.findPreferenceInFragment("rate");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // show_notification is locked while AppUtils.hasApi26 is set. Its stored value still feeds
        // every notification condition below.
        tmpPref = !AppUtils.hasApi26;
        pr = settingsActivity.findPreferenceInFragment("show_notification");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showNotification && AppUtils.backupEnabled;
        pr = settingsActivity.findPreferenceInFragment("notification_min_priority");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // With the bar on and buttons off, show_buttons_notification is disabled.
        // show_bar_notification below is disabled while buttons are on. Once one is stored true,
        // the other cannot be turned on. Both also need AppUtils.logEnabled.
        tmpPref = (state.showNotification
                        && (!state.showBarNotification
                                || state.showButtonsNotification)
                        && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("show_buttons_notification");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // Builds on the previous flag, so the volume type option also requires buttons in the
        // notification.
        tmpPref = tmpPref && state.showButtonsNotification;
        pr = settingsActivity.findPreferenceInFragment("show_volume_type_notification");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showNotification
                && !state.showButtonsNotification
                && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("show_bar_notification");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showNotification && state.showButtonsNotification && AppUtils.logEnabled;
        pr = settingsActivity.findPreferenceInFragment("n_level_pos");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showNotification;
        pr = settingsActivity.findPreferenceInFragment("show_notification_top");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showNotification;
        pr = settingsActivity.findPreferenceInFragment("show_notification_top");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // show_notification_icons and show_notification_icon_empty disable each other: whichever
        // is stored true blocks the other.
        tmpPref = state.showNotification && !state.showNotificationIconEmpty;
        pr = settingsActivity.findPreferenceInFragment("show_notification_icons");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showNotification && !state.showNotificationIcons;
        pr = settingsActivity.findPreferenceInFragment("show_notification_icon_empty");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showNotification
                && (state.showButtonsNotification || state.showBarNotification)
                && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("n_vibrate_ocv");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // e_n_color is offered only with buttons on. n_transparency, n_color and n_bg_color below
        // are editable with it on, or with buttons off. Example: buttons off, notification with
        // bar on and logEnabled gives e_n_color disabled yet n_color enabled.
        tmpPref = (state.showNotification
                && (state.showButtonsNotification || state.showBarNotification)
                && state.showButtons && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("e_n_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showNotification
                    && (state.showButtonsNotification || state.showBarNotification)
                    && (state.notificationEColor || !state.showButtons)
                    && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("n_transparency");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showNotification
                    && (state.showButtonsNotification || state.showBarNotification)
                    && (state.notificationEColor || !state.showButtons)
                    && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("n_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // n_color1 is editable only in the bar-without-buttons notification layout.
        tmpPref = (state.showNotification
                    && state.showBarNotification
                    && !state.showButtonsNotification
                    && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("n_color1");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = (state.showNotification
                    && (state.showButtonsNotification || state.showBarNotification)
                    && (state.notificationEColor || !state.showButtons)
                    && AppUtils.logEnabled);
        pr = settingsActivity.findPreferenceInFragment("n_bg_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("slim_buttons");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("postion");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // side and sideY each need the other anchor off, and both need the position unlocked.
        // Example: anchorSideX true disables sideY but leaves side editable so it can be switched
        // back off.
        tmpPref = state.showButtons && !state.lockPosition && !state.anchorSideY;
        pr = settingsActivity.findPreferenceInFragment("side");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && !state.lockPosition && !state.anchorSideX;
        pr = settingsActivity.findPreferenceInFragment("sideY");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && !state.lockPosition;
        pr = settingsActivity.findPreferenceInFragment("delay");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // double_click is disabled with buttons on only when two buttons include a mute button.
        // speed below also needs doubleClickMute on and muteButton off.
        tmpPref = state.showButtons && (!state.twoButtons || !state.muteButton);
        pr = settingsActivity.findPreferenceInFragment("double_click");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && state.doubleClickMute && !state.muteButton;
        pr = settingsActivity.findPreferenceInFragment("speed");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("vibrate_osm");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // Options of the app's own volume panel need nativeGui off and canShowVolumeGui.
        // auto_hide_gui_delay also needs autoHideGui.
        tmpPref = !state.nativeGui && canShowVolumeGui;
        pr = settingsActivity.findPreferenceInFragment("auto_hide_gui");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = !state.nativeGui && canShowVolumeGui && state.autoHideGui;
        pr = settingsActivity.findPreferenceInFragment("auto_hide_gui_delay");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = !state.nativeGui && canShowVolumeGui;
        pr = settingsActivity.findPreferenceInFragment("volume_gui_bg_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = !state.nativeGui && canShowVolumeGui;
        pr = settingsActivity.findPreferenceInFragment("volume_gui_bgb_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = !state.nativeGui && canShowVolumeGui;
        pr = settingsActivity.findPreferenceInFragment("v_gui_move_delay");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = !state.nativeGui && canShowVolumeGui;
        pr = settingsActivity.findPreferenceInFragment("show_my_gui_ovc");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // Whitelist options depend on the overlay permission at this moment, not on a stored flag,
        // so revoking it outside the app disables them on the next refresh.
        boolean whitelistEnabled = (state.showButtons || state.showSidebar) && LicenseChecker.canDrawOverlays(settingsActivity);
        pr = settingsActivity.findPreferenceInFragment("whitelist");
        if (pr != null) {
            pr.setEnabled(whitelistEnabled);
        }

        // notify_all_windows_change and is_whitelist further need autoShowVolumeIcon on top of the
        // whitelist condition.
        tmpPref = whitelistEnabled && state.autoShowVolumeIcon;
        pr = settingsActivity.findPreferenceInFragment("notify_all_windows_change");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        pr = settingsActivity.findPreferenceInFragment("p_app_whitelist");
        if (pr != null) {
            pr.setEnabled(whitelistEnabled);
        }

        tmpPref = whitelistEnabled && state.autoShowVolumeIcon;
        pr = settingsActivity.findPreferenceInFragment("is_whitelist");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("floating_menu");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && state.floatingMenu;
        pr = settingsActivity.findPreferenceInFragment("hide_button_duration");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showButtons && state.autoShowVolumeIcon;
        pr = settingsActivity.findPreferenceInFragment("show_all_windows_change");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.eventsLogbook;
        pr = settingsActivity.findPreferenceInFragment("e_events_logbook_dob");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_always_change");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_size_w");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_size_h");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_position_h");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_margin");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar;
        pr = settingsActivity.findPreferenceInFragment("sb_position");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // e_sb_color is offered only when buttons exist too. Sidebar transparency and colors are
        // editable with it on or with buttons off, the same rule as for the notification colors.
        tmpPref = state.showSidebar && state.showButtons;
        pr = settingsActivity.findPreferenceInFragment("e_sb_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar && (state.sidebarEColor || !state.showButtons);
        pr = settingsActivity.findPreferenceInFragment("sb_transparency");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar && (state.sidebarEColor || !state.showButtons);
        pr = settingsActivity.findPreferenceInFragment("sb_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = state.showSidebar && (state.sidebarEColor || !state.showButtons);
        pr = settingsActivity.findPreferenceInFragment("sb_bg_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // The e_wear group and its store entry are reachable only with AppUtils.debugFlag set. The
        // wear colors also need wearEnabled, and wearEColor for the color pickers.
        tmpPref = AppUtils.debugFlag;
        pr = settingsActivity.findPreferenceInFragment("e_wear");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.debugFlag;
        pr = settingsActivity.findPreferenceInFragment("open_playstore_on_wear");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.debugFlag && state.wearEnabled;
        pr = settingsActivity.findPreferenceInFragment("e_wr_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.debugFlag && state.wearEnabled && state.wearEColor;
        pr = settingsActivity.findPreferenceInFragment("wr_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.debugFlag && state.wearEnabled && state.wearEColor;
        pr = settingsActivity.findPreferenceInFragment("wr_bg_color");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        // The system permission entries are gated by AppUtils.hasApi23 (overlay, battery) and
        // hasApi24 (do-not-disturb).
        tmpPref = AppUtils.hasApi23;
        pr = settingsActivity.findPreferenceInFragment("p_draw_overlay");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.hasApi24;
        pr = settingsActivity.findPreferenceInFragment("p_dnd");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }

        tmpPref = AppUtils.hasApi23;
        pr = settingsActivity.findPreferenceInFragment("p_bopt");
        if (pr != null) {
            pr.setEnabled(tmpPref);
        }
    }

    // Calls startWindowChangeService, then reads windowChangeServiceRunning and mirrors it into
    // the p_accessibility_service_settings value. Without the service, cnvol and whitelist are
    // stored false at once. The checkboxes follow later in a posted Runnable, and enabled states
    // are refreshed only in the service-off case.
    public final void refreshAccessibilityState() {
        state.startWindowChangeService();
        state.writeBoolPref("p_accessibility_service_settings", state.windowChangeServiceRunning);
        if (!state.windowChangeServiceRunning) {
            state.writeBoolPref("cnvol", false);
            state.writeBoolPref("whitelist", false);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                CheckBoxPreference cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("p_accessibility_service_settings");
                if (cbp != null) {
                    cbp.setChecked(state.windowChangeServiceRunning);
                }
                if (!state.windowChangeServiceRunning) {
                    cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("cnvol");
                    if (cbp != null) {
                        cbp.setChecked(false);
                    }
                    cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("whitelist");
                    if (cbp != null) {
                        cbp.setChecked(false);
                    }
                    updatePreferenceStates();
                }
            }
        });
    }

    // Stores the current battery optimization state under p_bopt, then posts the checkbox update.
    // updatePreferenceStates runs only when the checkbox is in the fragment.
    public final void refreshBatteryOptimization() {
        final boolean enabled = AppUtils.isBatteryOptimizationEnabled(settingsActivity);
        state.writeBoolPref("p_bopt", enabled);
        handler.post(new Runnable() {
            @Override
            public void run() {
                CheckBoxPreference cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("p_bopt");
                if (cbp != null) {
                    cbp.setChecked(enabled);
                    updatePreferenceStates();
                }
            }
        });
    }

    // Returns the live overlay permission and stores it under p_draw_overlay. A missing permission
    // also clears show_buttons and show_sidebar, in storage immediately and in the checkboxes
    // later on the handler's thread. Enabled states are refreshed only when at least one of those
    // checkboxes was found.
    public final boolean checkOverlayPermission() {
        final boolean granted = LicenseChecker.canDrawOverlays(settingsActivity);
        state.writeBoolPref("p_draw_overlay", granted);
        if (!granted) {
            state.writeBoolPref("show_buttons", false);
            state.writeBoolPref("show_sidebar", false);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                CheckBoxPreference cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("p_draw_overlay");
                if (cbp != null) {
                    cbp.setChecked(granted);
                }
                if (!granted) {
                    CheckBoxPreference buttonsPref = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_buttons");
                    if (buttonsPref != null) {
                        buttonsPref.setChecked(false);
                    }
                    CheckBoxPreference sidebarPref = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_sidebar");
                    if (sidebarPref != null) {
                        sidebarPref.setChecked(false);
                    }
                    if (buttonsPref != null || sidebarPref != null) {
                        updatePreferenceStates();
                    }
                }
            }
        });
        return granted;
    }

    // Ignores unknown values. The broadcast receiver passes -1 for missing extras, so an intent
    // without "m" leaves the bar untouched. The max is set before the value, in the same order
    // syncVolumeFromService uses.
    public final void updateSeekBars(int volume, int maxVolume) {
        if (volume >= 0 && maxVolume > 0) {
            if (volumePreference != null) {
                volumePreference.setMaxValue(maxVolume);
                volumePreference.setValue(volume);
            }
        }
    }

    // Sends a level chosen on the seek bar to the service. Without a binding, the preference only
    // stores the change.
    public final void setServiceVolume(int volume, int maxVolume) {
        if (serviceBound) {
            volumeService.showVolumeLevel(volume, maxVolume);
        }
    }

    // Looks up the current_volume bar again and caches it for updateSeekBars, then sets its range
    // and value from the service. volume_limit gets only a new maximum, taken from
    // getMaxMusicVolume rather than the current stream, and its stored limit is left as is.
    public final void syncVolumeFromService() {
        if (serviceBound) {
            int volume = volumeService.getCurrentVolume();
            int maxVolume = volumeService.getMaxCurrentVolume();
            volumePreference = (SeekBarPreference) settingsActivity.findPreferenceInFragment("current_volume");
            if (volumePreference != null) {
                volumePreference.setMaxValue(maxVolume);
                volumePreference.setValue(volume);
            }
            SeekBarPreference limitPreference = (SeekBarPreference) settingsActivity.findPreferenceInFragment("volume_limit");
            if (limitPreference != null) {
                limitPreference.setMaxValue(volumeService.getMaxMusicVolume());
            }
        }
    }

    // Always returns true, so the framework stores every new value after this returns. Work that
    // reads storage is posted to the handler for that reason: run inline, updatePreferenceStates
    // would still see the old value. Called by the framework, and by bindPreference while ready is
    // false.
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String key = preference.getKey();
        settingsActivity.reportError(key, newValue.toString());
        if (ready) {
            application.onSetup();
        }
        // A list summary shows the entry label for the chosen value. A value not among the entries
        // gives index -1 and clears the summary. Example: entries {Low, High} with values
        // {"1","2"} and newValue "2" give index 1 and summary High.
        if (preference instanceof ListPreference) {
            String value = newValue.toString();
            ListPreference lp = (ListPreference) preference;
            int index = lp.findIndexOfValue(value);
            CharSequence summary = null;
            if (index >= 0) {
                summary = lp.getEntries()[index];
            }
            preference.setSummary(summary);
        }
        if (ready) {
            // current_volume goes straight to the service and skips the posted refresh, since no
            // enabled state depends on it.
            if ("current_volume".equals(key)) {
                int volume = (int) newValue;
                int maxVolume = ((SeekBarPreference) preference).getMaxValue();
                setServiceVolume(volume, maxVolume);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Entries read "P key value", for example "P size 3" after size changes to
                        // 3.
                        if (state.eventsLogbook) {
                            String message = "P " + key + " " + newValue;
                            AppUtils.appendLogbook(settingsActivity, message);
                        }
                        updatePreferenceStates();
                        // Turning cnvol or whitelist on asks to enable the accessibility service
                        // when isAccessibilityServiceNeeded says so. Request code 2708 (cnvol) or
                        // 2709 (whitelist) is handed to ChoiceClickListener, and both codes match
                        // the accessibility branch of handleActivityResult.
                        if (key.equals("whitelist") || key.equals("cnvol")) {
                            Boolean boolNewValue = (Boolean) newValue;
                            if (boolNewValue) {
                                int requestCode = key.equals("whitelist")? 2709: 2708;
                                int messageId = key.equals("whitelist")? R.string.enable_accessibility_service: R.string.enable_accessibility_service_launcher;
                                boolean serviceNeeded = isAccessibilityServiceNeeded();
                                if (serviceNeeded) {
                                    String format = settingsActivity.getString(messageId, settingsActivity.getString(R.string.accessibility_service_name));
                                    String message = format + "\n\n" + settingsActivity.getString(R.string.do_you_want_to_enable_now_);
                                    LicenseChecker.showMessageDialog(settingsActivity, settingsActivity.getString(R.string.app_name), message, R.mipmap.ic_launcher, new ChoiceClickListener(SettingsController.this, requestCode));
                                }
                            }
                        }
                        // The changed key is forwarded to the bound service only when
                        // preferenceListener is off. Otherwise bindVolumeService is called
                        // instead.
                        if (serviceBound) {
                            if (!state.preferenceListener) {
                                volumeService.onPreferenceKeyChanged(key);
                            } else {
                                bindVolumeService();
                            }
                        }
                        if (newValue instanceof Boolean) {
                            Boolean boolNewValue = (Boolean) newValue;
                            if (boolNewValue) {
                                // For show_buttons or show_sidebar, a missing overlay permission
                                // shows the request dialog with the key, and the do-not-disturb
                                // prompt is skipped. With the permission already granted, the
                                // do-not-disturb prompt follows at once. The local named ignored
                                // holds whether that prompt is skipped.
                                if (key.equals("show_buttons") || key.equals("show_sidebar")) {
                                    boolean ignored = LicenseChecker.canDrawOverlays(settingsActivity);
                                    if (!ignored) {
                                        LicenseChecker.showResourceDialog(settingsActivity, R.string.app_name, R.string.ask_overlay_permission, R.mipmap.ic_launcher, new OverlayPermissionListener(SettingsController.this, key));
                                        ignored = true;
                                    } else {
                                        ignored = false;
                                    }
                                    if (!ignored) {
                                        requestDndIfNeeded();
                                    }
                                }
                                // show_notification triggers the prompt only when a buttons or bar
                                // layout is already stored on. These flags are read from the state
                                // just reloaded by updatePreferenceStates above.
                                if ((key.equals("show_notification") && (state.showButtonsNotification || state.showBarNotification))
                                        || key.equals("show_buttons_notification")
                                        || key.equals("show_bar_notification")) {
                                    requestDndIfNeeded();
                                }
                            }
                        }
                    }
                });
            }
        }
        return true;
    }

    // Dispatches click-only actions by key and returns true for every key, marking the click as
    // handled. Keys not listed fall through the switch with no action.
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        switch (preference.getKey()) {
            // For a checkbox, the click listener runs after the toggle, so isChecked already gives
            // the new value.
            case "p_sob":
                CheckBoxPreference cbp = (CheckBoxPreference) preference;
                boolean checked = cbp.isChecked();
                AppUtils.setBootReceiverEnabled(settingsActivity, checked);
                break;
            case "show_logbook":
                intent = new Intent(settingsActivity, settingsActivity.getLogbookClass());
                settingsActivity.startActivity(intent);
                break;
            case "open_playstore_on_wear":
                settingsActivity.notifyAppStateChanged();
                break;
            case "show_info":
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(settingsActivity);
                // The device info text goes both into the dialog and to CopyClickListener, so the
                // copy button copies exactly what is shown.
                String build = AppUtils.buildDeviceInfo(settingsActivity);
                dialogBuilder.setTitle("App internal info").setMessage(build)
                        .setNeutralButton(R.string.copy, new CopyClickListener(this, build))
                        .setPositiveButton(R.string.ok, null);
                AlertDialog alert = dialogBuilder.create();
                alert.show();
                break;
            case "p_draw_overlay":
                openOverlaySettings(2705);
                break;
            case "p_dnd":
                openDndSettings();
                break;
            // When optimization is on and the SDK is at least M, the system is asked to exempt
            // this package, and the result returns with 2714, which handleActivityResult
            // refreshes. When optimization is off, the app details screen opens without a result
            // code, so p_bopt is not refreshed on return.
            case "p_bopt":
                if (AppUtils.isBatteryOptimizationEnabled(settingsActivity)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String packageName = settingsActivity.getPackageName();
                        Intent batteryIntent = new Intent();
                        batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        batteryIntent.setData(Uri.parse("package:" + packageName));
                        settingsActivity.startActivityForResult(batteryIntent, 2714);
                    }
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", settingsActivity.getPackageName(), null));
                    settingsActivity.startActivity(intent);
                }
                break;
            case "p_accessibility_service_settings":
                openAccessibilitySettings(2707);
                break;
            // Result code 2701 matches no branch of handleActivityResult.
            case "p_app_whitelist":
                intent = new Intent(settingsActivity, settingsActivity.getAppWhiteListClass());
                settingsActivity.startActivityForResult(intent, 2701);
                break;
        }
        return true;
    }

    // Runs from the connection callback. It takes the service from the binder, asks it to restart,
    // marks the binding, then syncs the volume bar. serviceBound must be true before
    // syncVolumeFromService, which otherwise returns early.
    public final void onServiceBound(IBinder binder) {
        volumeService = ((FVBS.LocalBinder) binder).getService();
        volumeService.restartService();
        serviceBound = true;
        syncVolumeFromService();
    }

    // Flags 0 omit BIND_AUTO_CREATE, so the connection is made only while the service is running.
    // Synchronized with unbindVolumeService on this controller.
    public final synchronized void bindVolumeService() {
        if (!serviceBound) {
            Intent intent = new Intent(settingsActivity, FVBS.class);
            settingsActivity.bindService(intent, serviceConnection, 0);
        }
    }

    // If the screen cannot be started, handleActivityResult runs at once with the same code, so
    // the stored permission and checkboxes are still refreshed.
    @TargetApi(Build.VERSION_CODES.M)
    public final void openOverlaySettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + settingsActivity.getPackageName()));
        try {
            settingsActivity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            Log.e("SettingsStatus", "Unable to start activity android.settings.action.MANAGE_OVERLAY_PERMISSION", e);
            application.reportError("Unable to start activity android.settings.action.MANAGE_OVERLAY_PERMISSION", e);
            Toast.makeText(settingsActivity, R.string.error_opening_overlay_permission_gui, Toast.LENGTH_SHORT).show();
            handleActivityResult(requestCode);
        }
    }

    public final void applyStartOnBoot(boolean enabled) {
        AppUtils.setBootReceiverEnabled(settingsActivity, enabled);
    }

    // Clears the flag itself because Android does not call onServiceDisconnected on a voluntary
    // unbind.
    public final synchronized void unbindVolumeService() {
        if (serviceBound) {
            settingsActivity.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // Reads "key:value" rows and stores each value with the type of the existing preference.
    public void importSettings(InputStream is) throws IOException {
        // Without storage permission the stream is not read and nothing changes.
        if (AppUtils.hasStoragePermission(settingsActivity)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor editor = prefs.edit();
            // Types come from values already stored, so a key never stored before falls into the
            // ignore branch and is not imported.
            Map<String, ?> map = prefs.getAll();
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // indexOf > 0 requires at least one character before the colon. A row such as
                // ":x", or a blank row, goes to the ignore branch.
                if (line.indexOf(":") > 0) {
                    // Limit -1 keeps trailing empty fields, so "name:" yields the value "". Only
                    // the second field is used: "k:a:b" stores "a".
                    String[] data = line.split(":", -1);
                    String key = data[0].trim();
                    String value = data[1].trim();
                    Object obj = map.get(key);
                    if (obj instanceof Boolean) {
                        // Only the exact text "true" gives true; "True" or "1" stores false.
                        editor.putBoolean(key, "true".equals(value));
                    } else if (obj instanceof String) {
                        editor.putString(key, value);
                    } else if (obj instanceof Integer) {
                        // A non-numeric value for an int key is reported and skipped, and the
                        // remaining rows continue.
                        try {
                            editor.putInt(key, Integer.parseInt(value.trim()));
                        } catch (Throwable t) {
                            Log.i("AppUtils", "readSettings ignore " + key + " " + value + "/" + obj);
                            String msg = "readSettings ignore " + key + " " + value + "/" + obj;
                            application.reportError(msg, t);
                        }
                    } else {
                        Log.i("AppUtils", "readSettings ignore " + key + " " + value + "/" + obj);
                        {
                            String msg = "readSettings ignore " + key + " " + value + "/" + obj;
                            // An unknown key or a non-primitive stored type is reported through
                            // crashWithMessage, which does not throw, and the row is skipped.
                            application.crashWithMessage(msg);
                        }
                    }
                } else {
                    Log.i("AppUtils", "readSettings ignore row " + line);
                    {
                        String msg = "readSettings ignore row " + line;
                        application.crashWithMessage(msg);
                    }
                }
            }
            // commit writes synchronously before loadSettings rereads storage, so the singleton
            // sees the imported values.
            editor.commit();
            state.loadSettings();
            Toast.makeText(settingsActivity, R.string.settings_imported, Toast.LENGTH_SHORT).show();
        }

    }

    // Sets the preference in the fragment to the value of resource id: an integer for list, seek
    // bar and color preferences, a boolean for checkboxes. It returns the preference, or null when
    // absent. A list gets the integer as its value string, so 3 becomes "3".
    public Preference setPreferenceDefault(String key, int id) {
        Context context = settingsActivity;
        Preference pr = settingsActivity.findPreferenceInFragment(key);
        if (pr != null) {
            if (pr instanceof ListPreference) {
                int value = context.getResources().getInteger(id);
                ListPreference lp = (ListPreference) pr;
                lp.setValue(Integer.toString(value));
            } else if (pr instanceof CheckBoxPreference) {
                boolean value = context.getResources().getBoolean(id);
                CheckBoxPreference cbp = (CheckBoxPreference) pr;
                cbp.setChecked(value);
            } else if (pr instanceof SeekBarPreference) {
                int value = context.getResources().getInteger(id);
                SeekBarPreference sbp = (SeekBarPreference) pr;
                sbp.setValue(value);
            } else if (pr instanceof ColorPreference) {
                int value = context.getResources().getInteger(id);
                ColorPreference cp = (ColorPreference) pr;
                cp.setColor(value);
            }
        }
        return pr;
    }

    // Registers this controller as change listener and, with a default resource, replays the stored value.
    public final void bindPreference(String key, int defaultResId) {
        Preference pr = settingsActivity.findPreferenceInFragment(key);
        if (pr == null) {
            return;
        }
        pr.setOnPreferenceChangeListener(this);
        // A resource id of 0 means no replay, which is why many keys above pass 0.
        if (defaultResId > 0) {
            Object value = null;
            // For a list, the default resource is an index into the entries, and the entry at that
            // index is the fallback when nothing is stored. Example: default index 1 with entries
            // {A, B} reads the stored string, or "B".
            if (pr instanceof ListPreference) {
                int index = settingsActivity.getResources().getInteger(defaultResId);
                CharSequence entry = ((ListPreference) pr).getEntries()[index];
                value = PreferenceManager.getDefaultSharedPreferences(settingsActivity).getString(pr.getKey(), (String) entry);
            } else if (pr instanceof CheckBoxPreference) {
                boolean defaultValue = settingsActivity.getResources().getBoolean(defaultResId);
                value = PreferenceManager.getDefaultSharedPreferences(settingsActivity).getBoolean(pr.getKey(), defaultValue);
            } else if (pr instanceof SeekBarPreference || pr instanceof ColorPreference) {
                int defaultValue = settingsActivity.getResources().getInteger(defaultResId);
                value = PreferenceManager.getDefaultSharedPreferences(settingsActivity).getInt(pr.getKey(), defaultValue);
            }
            // When called from setDefaultPreferences, ready is false, so this replay only sets a
            // list summary.
            onPreferenceChange(pr, value);
        }
    }

    // Dispatches on request code. Codes 2702 to 2705 re-check the overlay permission, 2707 to 2709
    // the accessibility service, and 2714 battery optimization. Any other code, including 2706
    // from openDndSettings, does nothing. Also called directly with the same code when a settings
    // screen cannot be opened.
    public void handleActivityResult(int requestCode) {
        if (requestCode == 2705
                || requestCode == 2704
                || requestCode == 2703
                || requestCode == 2702) {
            final boolean granted = checkOverlayPermission();
            if (granted) {
                final CheckBoxPreference cbp;
                // After a grant, 2703 turns on show_buttons and 2704 turns on show_sidebar,
                // through the checkbox when shown, else in storage. 2702 and 2705 only refresh.
                switch (requestCode) {
                    case 2703:
                        cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_buttons");
                        if (cbp == null) {
                            state.setShowButtons(granted);
                        } else {
                            cbp.setChecked(granted);
                        }
                        break;
                    case 2704:
                        cbp = (CheckBoxPreference) settingsActivity.findPreferenceInFragment("show_sidebar");
                        if (cbp == null) {
                            // With no checkbox to persist it, the value is written through the
                            // default preferences of state.service and mirrored into
                            // state.showSidebar.
                            PreferenceManager.getDefaultSharedPreferences(state.service)
                                    .edit()
                                    .putBoolean("show_sidebar", granted).commit();
                            state.showSidebar = granted;
                        } else {
                            cbp.setChecked(granted);
                        }
                        break;
                }
                // 2705 comes from the p_draw_overlay entry, so only the other codes go on to the
                // do-not-disturb prompt.
                if (requestCode != 2705) {
                    requestDndIfNeeded();
                }
            }
        } else if (requestCode == 2707
                || requestCode == 2708
                || requestCode == 2709) {
            state.startWindowChangeService();
            int resId;
            // 2707, from the accessibility settings entry, gets no toast. 2708 and 2709 repeat
            // their request message if the service is still needed.
            if (requestCode == 2708) {
                resId = R.string.enable_accessibility_service_launcher;
            } else {
                if (requestCode == 2709) {
                    resId = R.string.enable_accessibility_service;
                } else {
                    resId = 0;
                }
            }
            boolean serviceNeeded = isAccessibilityServiceNeeded();
            if (serviceNeeded) {
                if (resId != 0) {
                    String message = settingsActivity.getString(resId, settingsActivity.getString(R.string.accessibility_service_name));
                    Toast.makeText(settingsActivity, message, Toast.LENGTH_LONG).show();
                }
                if (serviceBound) {
                    volumeService.setViewsVisible(true);
                }
            }
            // Runs in every case of this branch, so stored flags and checkboxes follow the service
            // state.
            refreshAccessibilityState();
        } else if (requestCode == 2714) {
            refreshBatteryOptimization();
        }
    }

    // Returns true when the do-not-disturb permission dialog was shown.
    public final boolean requestDndIfNeeded() {
        // The dialog's positive button opens the do-not-disturb access screen; any other button
        // only dismisses it.
        boolean showDialog = !isDndAccessGranted();
        if (showDialog) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openDndSettings();
                    }
                }
            };
            LicenseChecker.showResourceDialog(settingsActivity, R.string.app_name, R.string.ask_do_not_disturb_permission, R.mipmap.ic_launcher, listener);
        }
        return showDialog;
    }

    // Access counts as granted when AppUtils.hasApi24 is false, so callers never prompt then. With
    // the flag set, a missing NotificationManager counts as not granted.
    public final boolean isDndAccessGranted() {
        boolean granted = true;
        if (AppUtils.hasApi24) {
            NotificationManager nm = (NotificationManager) settingsActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                granted = false;
            } else {
                granted = nm.isNotificationPolicyAccessGranted();
            }
        }
        return granted;
    }

    // Opened with code 2706, which handleActivityResult does not act on. A failed launch shows a
    // toast and calls it with 2706 too.
    @TargetApi(Build.VERSION_CODES.M)
    public final void openDndSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            settingsActivity.startActivityForResult(intent, 2706);
        } catch (Throwable e) {
            Log.e("SettingsStatus", "Unable to open activity with intent android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", e);
            application.reportError("Unable to open activity with intent android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", e);
            Toast.makeText(settingsActivity, R.string.error_opening_dnd_settings_gui, Toast.LENGTH_SHORT).show();
            handleActivityResult(2706);
        }
    }

    // Always false while windowChangeServiceRunning is set. Otherwise it is true when buttons or
    // sidebar are shown with autoShowVolumeIcon or changeNotificationVolume, or the notification
    // with changeNotificationVolume. Example: service off, sidebar on and autoShowVolumeIcon on
    // give true; only the notification on with changeNotificationVolume off gives false.
    public final boolean isAccessibilityServiceNeeded() {
        boolean c = false;
        if (!state.windowChangeServiceRunning) {
            c = ((state.showButtons || state.showSidebar) && (state.autoShowVolumeIcon || state.changeNotificationVolume))
                    || (state.showNotification && state.changeNotificationVolume);
        }
        return c;
    }

    // Starts the accessibility settings screen only when some activity resolves the intent. When
    // none does, or starting throws, a toast appears and handleActivityResult runs with the same
    // code, so state is refreshed as if the user had returned.
    public final void openAccessibilitySettings(int requestCode) {
        boolean cannotOpenAccessibilityService = true;
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            List<ResolveInfo> list = application.getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() > 0) {
                settingsActivity.startActivityForResult(intent, requestCode);
                cannotOpenAccessibilityService = false;
            }
        } catch (Throwable e) {
            Log.e("SettingsStatus", "Unable to start activity android.settings.ACCESSIBILITY_SETTINGS", e);
            application.reportError("Unable to start activity android.settings.ACCESSIBILITY_SETTINGS", e);
        }
        if (cannotOpenAccessibilityService) {
            Toast.makeText(settingsActivity, R.string.error_opening_accessibility_settings_gui, Toast.LENGTH_SHORT).show();
            handleActivityResult(requestCode);
        }
    }

    // Syncs the volume bar, then rebinds every preference with ready cycled false then true, then
    // recomputes enabled states.
    public void reloadSettings() {
        syncVolumeFromService();
        setDefaultPreferences();
        updatePreferenceStates();
    }

    // Uses the same target and request code as the p_app_whitelist click.
    public void openWhitelistActivity() {
        Intent intent = new Intent(settingsActivity, settingsActivity.getAppWhiteListClass());
        settingsActivity.startActivityForResult(intent, 2701);
    }

    // Static nested receiver holding an explicit controller reference. It forwards the level from
    // extra "v" and the maximum from "m", each -1 when absent, which updateSeekBars then ignores.
    private static class CustomBroadcastReceiver extends BroadcastReceiver {

        private final SettingsController controller;

        CustomBroadcastReceiver(SettingsController controller) {
            this.controller = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int volume = intent.getIntExtra("v", -1);
            int maxVolume = intent.getIntExtra("m", -1);
            controller.setVolumeFromBroadcast(volume, maxVolume);
        }
    }

    // Built together with the controller; this class itself never registers it.
    public final BroadcastReceiver volumeReceiver = new CustomBroadcastReceiver(SettingsController.this);

    // Routes connection callbacks into the controller. Connect goes through onServiceBound.
    // Disconnect only clears serviceBound and leaves volumeService set.
    private static class CustomServiceConnection implements ServiceConnection {

        private final SettingsController controller;

        CustomServiceConnection(SettingsController controller) {
            this.controller = controller;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            controller.onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            controller.setServiceBound(false);
        }

    }

    // Passed to both bindService and unbindService; unbind must receive this same instance to
    // match the binding.
    public final ServiceConnection serviceConnection = new CustomServiceConnection(SettingsController.this);

    private void setVolumeFromBroadcast(int volume, int maxVolume) {
        updateSeekBars(volume, maxVolume);
    }

    private void setServiceBound(boolean value) {
        serviceBound = value;
    }

}
