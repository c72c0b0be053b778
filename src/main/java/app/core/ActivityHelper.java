package app.core;

import android.app.Activity;

/**
 * Per-activity hooks for a variant with ads; there is no ad service here, so the bodies are empty
 * in this version.
 */
public class ActivityHelper {

    /**
     * The activity is not kept and every hook is empty, so callers may invoke them in any order.
     */
    public ActivityHelper(Activity activity) {
    }

    public void init() {
    }

    public void onPostCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onKeyPress() {
    }

    public void onStateChanged() {
    }
}
