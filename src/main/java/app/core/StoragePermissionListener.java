/*
 * Handles the storage-permission dialog: every button closes it, and only the positive button goes
 * on to ask the system for read access to external storage.
 */
package app.core;

import android.content.DialogInterface;

public class StoragePermissionListener implements DialogInterface.OnClickListener {

    public final SettingsController owner;

    public StoragePermissionListener(SettingsController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // The dialog is dismissed first so every button closes it.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // The activity's permission-result callback receives 2710 as the request code, which is
        // how this request is told apart from others.
        owner.settingsActivity.requestPermissions(new String[] {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }, 2710);
    }
}
