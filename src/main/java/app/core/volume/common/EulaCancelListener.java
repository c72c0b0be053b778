/*
 * Cancel handler for the agreement dialog that reports step 0 to its ActivityListener, the same
 * outcome as pressing decline.
 */
package app.core.volume.common;

import android.content.DialogInterface;

/**
 * Cancelling the dialog counts as declining: step 0.
 */
public class EulaCancelListener implements DialogInterface.OnCancelListener {

    public final ActivityListener listener;

    public EulaCancelListener(ActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        listener.onSetupStep(0);
    }
}
