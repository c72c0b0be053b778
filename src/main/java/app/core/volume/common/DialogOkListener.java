package app.core.volume.common;

import android.content.DialogInterface;

/**
 * Closes the dialog.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
