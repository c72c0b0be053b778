/*
 * Robolectric tests for the logbook screen. setUp writes two entries through AppUtils before the
 * activity is built, so the list starts with two rows. One test reads the list, clears it from the
 * menu and closes the screen with a click. The other sends the logbook by mail, first with no app
 * able to take it and then with a registered mail activity, and closes the screen with Back.
 */
package it.claudio.chimera.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.AppUtils;
import it.claudio.chimera.virtual.volume.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShowLogbookActivityTest {
    private Application app;
    private ShowLogbookActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.appendLogbook(app, "first");
        AppUtils.appendLogbook(app, "second");
        // The entries must exist before setup() runs the activity's lifecycle, so the list shows
        // both of them.
        activity = Robolectric.buildActivity(ShowLogbookActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @Test
    public void listsLogbookClearEmptiesItAndOkCloses() {
        ListView list = activity.findViewById(R.id.lvEvents);
        assertEquals(2, list.getAdapter().getCount());
        // Item 1 is the second entry appended. It is checked only by its ending because entries
        // are stored with text before the message.
        assertTrue(((String) list.getAdapter().getItem(1)).endsWith(" second"));

        shadow.clickMenuItem(R.id.action_clear);
        // Clearing both deletes the logbook file and empties the adapter that is already on
        // screen.
        assertFalse(AppUtils.getLogbookFile(app).exists());
        assertEquals(0, list.getAdapter().getCount());

        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        // The click is on the child at index 1 of the list's parent, and it finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendMailsLogbookAsContentUriAndBackCloses() throws Exception {
        shadow.clickMenuItem(R.id.action_send_me_an_email);
        // No activity yet matches ACTION_SEND_MULTIPLE with text/plain, so the menu item starts
        // nothing.
        assertNull(shadow.getNextStartedActivity());

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A mail activity whose filter matches the send intent is registered so that the second
        // click resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        shadow.clickMenuItem(R.id.action_send_me_an_email);
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        assertEquals(111, sent.requestCode);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.intent.getAction());
        List<Uri> files = sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The logbook is shared as a content URI under the provider's logs path. The grant flag
        // lets the receiving app read it.
        assertEquals(Uri.parse("content://com.example.virtual.volume.fileprovider/logs/ELog.txt"), files.get(0));
        assertTrue((sent.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        View decor = activity.getWindow().getDecorView();
        // Back is delivered as a down event followed by an up event.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
