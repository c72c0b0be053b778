/*
 * Robolectric test that boots the app the way the launcher does and checks the first screen and
 * the notification. It plays the system's part by creating the FVBS service and registering its
 * binder for bind calls. It then launches the manifest's launcher activity and delivers the start
 * request that activity made to the service. Last, it reads the header titles and the content view
 * of notification 1.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import it.claudio.chimera.virtual.volume.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as the README's start command does: the manifest's launcher activity with the
 * real application, and the service it starts; prints what the screen and the notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsSettingsAndService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplicationImpl);

        // The system's part: it creates the service and hands its binder to whoever binds it.
        ServiceController<FVBS> service = Robolectric.buildService(FVBS.class).create();
        // Registers the service's binder, so a bind to FVBS from the activity is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FVBS.class),
                new ComponentName(app, FVBS.class), service.get().binder);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        // The class name comes from the launch intent, so the test follows whatever activity the
        // manifest marks as launcher; setup() takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FVBS.class.getName(), started.getComponent().getClassName());
        // Hands the service the intent the activity started it with, as start id 1 with no flags.
        service.withIntent(started).startCommand(0, 1);
        assertTrue(((SettingsActivity) activity).controller.serviceBound);

        StringBuilder screen = new StringBuilder();
        ListAdapter headers = ((PreferenceActivity) activity).getListAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            screen.append(((PreferenceActivity.Header) headers.getItem(i)).getTitle(activity.getResources())).append('\n');
        }
        System.out.println("Screen:\n" + screen);
        // Thirteen headers are expected on the settings screen; the titles are printed first, so a
        // failing count still shows what was listed.
        assertEquals(13, headers.getCount());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        View shown = notification.contentView.apply(app, null);
        String text = ((TextView) shown.findViewById(R.id.tvPercent)).getText().toString();
        System.out.println("Notification: " + text);
        assertTrue(text.startsWith("Volume "));
    }
}
