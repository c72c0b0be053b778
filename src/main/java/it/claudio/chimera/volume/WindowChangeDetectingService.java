/*
 * Accessibility service that reports which window comes to the front: on each window-state change
 * it passes the event's class and package names to FVBS.broadcastActivity. When connected it
 * narrows its configuration to that single event type. When interrupted it reports the app's own
 * SettingsActivity as the current window, after logging to the logbook if that is enabled.
 */
package it.claudio.chimera.volume;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import app.core.AppUtils;
import app.core.VolumeSettings;

public class WindowChangeDetectingService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // The only event type requested.
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The class or package name can be null on some events; both are passed on as
            // received.
            FVBS.broadcastActivity(this, accessibilityEvent.getClassName(), accessibilityEvent.getPackageName());
        }
    }

    @Override
    public void onInterrupt() {
        Context context = getApplicationContext();
        if (VolumeSettings.isEventsLogbookEnabled(context)) {
            AppUtils.appendLogbook(context, "WindowChangeDetectingService onInterrupt");
        }
        FVBS.broadcastActivity(this, SettingsActivity.class.getName(), context.getPackageName());
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Context context = getApplicationContext();
        if (VolumeSettings.isEventsLogbookEnabled(context)) {
            AppUtils.appendLogbook(context, "WindowChangeDetectingService onServiceConnected");
        }
        // Built from scratch, so these values replace whatever configuration the service declared.
        AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Without this flag, windows whose views are marked not important for accessibility are
        // left out.
        accessibilityServiceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(accessibilityServiceInfo);
    }
}
