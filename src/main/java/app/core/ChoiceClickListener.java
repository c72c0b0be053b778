/*
 * Routes a dialog button press for one fixed item index to the settings controller: the positive
 * button opens accessibility settings for that index, and every other button goes through result
 * handling followed by a state refresh.
 */
package app.core;

import android.content.DialogInterface;

public class ChoiceClickListener implements DialogInterface.OnClickListener {

    public final SettingsController owner;
    /**
     * Passed unchanged to whichever controller method the pressed button selects.
     */
    public final int index;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any button but the positive one handles the result and refreshes state instead.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            owner.handleActivityResult(index);
            owner.refreshAccessibilityState();
        } else {
            owner.openAccessibilitySettings(index);
        }
    }

    public ChoiceClickListener(SettingsController owner, int index) {
        this.owner = owner;
        this.index = index;
    }
}
