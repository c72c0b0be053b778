/*
 * Application subclass that replaces the base class's plain cache-file URI with a content URI
 * served by the app's FileProvider, along with a read grant. The store and helper factories build
 * the same objects as the base class.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.core.ActivityHelper;
import app.core.PrefsStore;
import app.core.VolumeContext;

import java.io.File;

public class MyApplicationImpl extends VolumeContext {

    @Override // app.core.VolumeContext
    public Uri getCacheUri(String fileName) {
        File cache = new File(getCacheDir(), fileName);
        if (cache.exists()) {
            // The authority must equal the one the FileProvider is declared with in the manifest,
            // or getUriForFile throws IllegalArgumentException.
            String authority = getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this, authority, cache);
            // Granted to this same package.
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        }
        return null;
    }

    @Override // app.core.VolumeContext
    public PrefsStore createStore(PrefsStore.StoreConfig preferences) {
        return new PrefsStore();
    }

    @Override // app.core.VolumeContext
    public ActivityHelper createActivityHelper(Activity activity) {
        return new ActivityHelper(activity);
    }
}
