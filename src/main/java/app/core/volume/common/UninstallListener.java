package app.core.volume.common;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import app.core.AppUtils;
import app.core.SettingsController;

/**
 * Answers the question whether to remove this app now that the full one is installed.
 */
public class UninstallListener implements DialogInterface.OnClickListener {

    public final SettingsController controller;

    public UninstallListener(SettingsController controller) {
        this.controller = controller;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(DialogInterface dialogInterface, int which) {
        // The positive button uninstalls this app. Declining stores "removeFreeApp" so the
        // question is not asked again.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Requests removal of this app's own package.
            AppUtils.requestUninstall(controller.settingsActivity, controller.settingsActivity.getPackageName());
        } else {
            // Negative and neutral both reach this branch. commit writes synchronously, so the
            // flag is on disk before the dialog closes.
            PreferenceManager.getDefaultSharedPreferences(controller.settingsActivity)
                    .edit()
                    .putBoolean("removeFreeApp", true).commit();
        }
    }
}
