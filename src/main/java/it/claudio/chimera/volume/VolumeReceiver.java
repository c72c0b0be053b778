/*
 * Receiver that relays volume-change broadcasts in-process as a volume_change intent. That intent
 * carries the new value, the previous value and the stream type under the same extra names.
 */
package it.claudio.chimera.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.LocalBroadcaster;

public class VolumeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int newStream;
            int volumeBefore;
            int volumeNow;
            if (intent != null) {
                // -2147483647 marks an extra that is missing; a null intent sets all three values
                // to the same marker.
                volumeNow = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -2147483647);
                volumeBefore = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -2147483647);
                newStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -2147483647);
            } else {
                newStream = -2147483647;
                volumeNow = -2147483647;
                volumeBefore = -2147483647;
            }
            // The intent is forwarded when the stream type is missing or the level actually
            // changed: 5 to 5 on a known stream is dropped, while 5 to 6 is sent.
            if (newStream == -2147483647 || volumeNow != volumeBefore) {
                Intent initialIntent = new Intent("volume_change").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volumeNow).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", volumeBefore).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", newStream);
                LocalBroadcaster.getInstance(context).sendBroadcast(initialIntent);
            }
        } catch (Throwable th) {
            Log.e("VolumeReceiver", "onReceive error", th);
        }
    }
}
