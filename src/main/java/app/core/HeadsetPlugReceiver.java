package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards headset plug broadcasts in-process as a "command" whose cmd is the action.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only receivers registered through LocalBroadcaster for "command" get it, and it never
        // leaves the process.
        LocalBroadcaster.getInstance(context).sendBroadcast(
            new Intent("command").putExtra("cmd", intent.getAction())
        );
    }
}
