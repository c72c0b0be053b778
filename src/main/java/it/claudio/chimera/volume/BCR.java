/*
 * Receiver that, when the events logbook is on, deletes the old logbook file if the
 * e_events_logbook_dob preference is true (its default) and then logs the broadcast's action. In
 * every case it then asks FVBS to start if enabled.
 */
package it.claudio.chimera.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.core.AppUtils;
import app.core.VolumeSettings;

public class BCR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VolumeSettings.isEventsLogbookEnabled(context)) {
            boolean deleteOnBoot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("e_events_logbook_dob", true);
            if (deleteOnBoot) {
                AppUtils.getLogbookFile(context).delete();
            }
            AppUtils.appendLogbook(context, new StringBuilder("BCR ").append(intent.getAction()).toString());
        }
        // Runs even when logging is off, and passes the application context rather than the
        // short-lived receiver context.
        FVBS.startIfEnabled(context.getApplicationContext(), false);
    }
}
