package app.core;

import android.content.DialogInterface;

/**
 * Opens the overlay permission screen when the positive button is pressed; the request code tells
 * handleActivityResult which preference to turn on once granted.
 */
public class OverlayPermissionListener implements DialogInterface.OnClickListener {

    public final SettingsController controller;
    public final String key;

    public OverlayPermissionListener(SettingsController controller, String key) {
        this.controller = controller;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // 2703 is for show_buttons, 2704 for show_sidebar.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Any key other than "show_buttons", null included, gets 2704. The negative button
            // does nothing.
            controller.openOverlaySettings("show_buttons".equals(key) ? 2703 : 2704);
        }
    }
}
