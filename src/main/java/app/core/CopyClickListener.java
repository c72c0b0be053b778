/*
 * Dialog button handler that puts a fixed text on the system clipboard as a plain-text clip
 * labelled "info". It gets the clipboard service through the controller's settings activity.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Copies the given text to the clipboard.
 */
public class CopyClickListener implements DialogInterface.OnClickListener {

    public final SettingsController controller;
    public final String text;

    public CopyClickListener(SettingsController controller, String text) {
        this.controller = controller;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ClipboardManager clipboard = (ClipboardManager) controller.settingsActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The button id is not checked, so any button wired to this listener copies the text.
        clipboard.setPrimaryClip(ClipData.newPlainText("info", text));
    }
}
