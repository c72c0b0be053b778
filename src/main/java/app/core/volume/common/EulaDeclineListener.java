/*
 * Button handler for declining the agreement; whatever button id arrives, it reports step 0 to the
 * ActivityListener it was built with.
 */
package app.core.volume.common;

import android.content.DialogInterface;

/**
 * Declining passes step 0, which finishes the activity.
 */
public class EulaDeclineListener implements DialogInterface.OnClickListener {

    public final ActivityListener listener;

    public EulaDeclineListener(ActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        listener.onSetupStep(0);
    }
}
