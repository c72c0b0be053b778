/*
 * Supplies the volume framework with this app's own panel and callback handler, and turns a file
 * in the app's cache directory into a content URI with read access granted.
 */
package it.claudio.chimera.virtual.volume;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import it.claudio.chimera.volume.BaseVolumeApplication;
import it.claudio.chimera.volume.VolumeCallback;
import it.claudio.chimera.volume.VolumePanel;

import java.io.File;

public class MyApplication extends BaseVolumeApplication {
    @Override public VolumePanel createPanel(Activity activity) {
        return newPanelImpl(activity);
    }

    @Override public VolumeCallback createCallbackHandler(VolumeCallback.Listener listener) {
        return newCallbackHandler(listener);
    }

    public VolumePanelImpl newPanelImpl(Activity activity) {
        return new VolumePanelImpl(activity);
    }

    @Override
    public Uri getCacheFileUri(String pathname) {
        File file = new File(getCacheDir(), pathname);
        // A missing cache file yields null instead of a URI, so callers must check the result
        // before using it.
        if (file.exists()) {
            // The authority is the package name with .fileprovider appended, so a package named
            // a.b gives a.b.fileprovider.
            String authority = getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this, authority, file);
            // Read permission is granted on the new URI to this app's own package name.
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        }
        return null;
    }

    public CallbackHandler newCallbackHandler(VolumeCallback.Listener listener) {
        return new CallbackHandler(this, listener);
    }
}
