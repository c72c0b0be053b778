/*
 * Runnable that sets the p_dnd checkbox to the given state and then asks the controller to refresh
 * its preference states.
 */
package app.core.volume.common;

import android.preference.CheckBoxPreference;

import app.core.SettingsController;

/**
 * Mirrors the stored do-not-disturb state into the p_dnd checkbox, when it is on screen.
 */
public class DndStateRunnable implements Runnable {

    public final SettingsController controller;
    public final boolean enabled;

    public DndStateRunnable(SettingsController controller, boolean enabled) {
        this.controller = controller;
        this.enabled = enabled;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        CheckBoxPreference cbp = (CheckBoxPreference) controller.settingsActivity.findPreferenceInFragment("p_dnd");
        // When no such preference is found, the run does nothing at all, not even the refresh.
        if (cbp != null) {
            cbp.setChecked(enabled);
            controller.updatePreferenceStates();
        }
    }
}
