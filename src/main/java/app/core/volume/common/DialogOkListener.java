package app.core.volume.common;

import android.content.DialogInterface;

/**
 * Listener of the OK button, which closes the dialog itself.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
