/*
 * Background service that turns each start intent's action into an in-process command broadcast,
 * carrying the action as the cmd extra, after logging it when the logbook is on. A null intent,
 * which IntentService can deliver after a restart, is ignored.
 */
package it.claudio.chimera.volume;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.core.AppUtils;
import app.core.LocalBroadcaster;
import app.core.VolumeSettings;

public class VIS extends IntentService {

    public VIS() {
        super("VIS");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            Context context = getApplicationContext();
            if (VolumeSettings.isEventsLogbookEnabled(context)) {
                AppUtils.appendLogbook(context, new StringBuilder("VIS ").append(intent.getAction()).toString());
            }
            LocalBroadcaster.getInstance(this).sendBroadcast(
                new Intent("command").putExtra("cmd", intent.getAction())
            );
        }
    }
}
