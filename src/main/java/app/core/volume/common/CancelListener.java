package app.core.volume.common;

import android.content.DialogInterface;

/**
 * Closes the dialog when it is cancelled.
 */
public class CancelListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Dismissing also runs the dialog's dismiss listener, if one is set.
        dialogInterface.dismiss();
    }
}
