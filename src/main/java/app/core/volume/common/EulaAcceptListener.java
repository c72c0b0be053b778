/*
 * Dialog button handler for accepting the agreement. It hands the activity, the listener and the
 * preference key to CompatHelper.persistFlagAndNotify.
 */
package app.core.volume.common;

import android.app.Activity;
import android.content.DialogInterface;

import app.util.compat.CompatHelper;

/**
 * Stores the accepted flag under the given key and tells the listener.
 */
public class EulaAcceptListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final ActivityListener listener;
    public final String key;

    public EulaAcceptListener(Activity activity, ActivityListener listener, String key) {
        this.activity = activity;
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The button id is not checked, so every click that reaches here counts as acceptance.
        CompatHelper.persistFlagAndNotify(activity, listener, key);
    }
}
