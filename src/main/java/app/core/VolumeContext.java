/*
 * Application class whose methods are hooks for subclasses to override. It resolves a named file
 * in the app cache directory to a URI and builds the logger, preference store and activity helper
 * objects that the screens use. The base versions return plain file URIs and new default objects,
 * and its lifecycle hooks have empty bodies.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.util.Vector;

public class VolumeContext extends Application {

    /**
     * Returns null when the named file is absent from the cache directory, so callers must check
     * the result before using it.
     */
    public Uri getCacheUri(String fileName) {
        File cache = new File(getCacheDir(), fileName);
        if (cache.exists()) {
            return Uri.fromFile(cache);
        }
        return null;
    }

    public EventLogger createLogger() {
        return new EventLogger();
    }

    public PrefsStore createStore(PrefsStore.StoreConfig config) {
        return new PrefsStore();
    }

    public ActivityHelper createActivityHelper(Activity activity) {
        return new ActivityHelper(activity);
    }

    public void recordEvents(String tag, String event, Vector<String> data) {
        for (String entry : data) {
            onSetup();
        }
    }

    public void reportError(String message, Throwable throwable) {
        onFinish();
        onHook();
    }

    public void onSetup() {
    }

    public void crashWithMessage(String message) {
        new TestCrashException(message);
        onHook();
    }

    public void crashTest() {
        new TestCrashException();
        onHook();
    }

    public void onHook() {
    }

    public void onFinish() {
    }
}
