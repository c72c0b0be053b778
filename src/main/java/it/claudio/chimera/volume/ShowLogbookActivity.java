/*
 * Screen that shows the entries of the events logbook file in a simple list, with menu actions to
 * clear the logbook or send a feedback email. The adapter is filled once in onCreate from
 * AppUtils.readLogbook. The logger receives a call at each lifecycle step and user exit, and
 * onDestroy drops it, so no logger call may follow.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.core.AppUtils;
import app.core.EventLogger;
import app.core.VolumeContext;

import it.claudio.chimera.virtual.volume.R;

public class ShowLogbookActivity extends Activity {

    public ArrayAdapter<String> adapter;
    public AlertDialog dialog;
    public VolumeContext app;
    public EventLogger logger;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                closeAndLog();
                return true;
            case R.id.action_more_apps:
                AppUtils.openDeveloperPage(this);
                return true;
            case R.id.action_rate_app:
                AppUtils.openPlayStore(this, null);
                break;
            case R.id.action_clear:
                // Deleting the file alone would leave stale rows on screen, so the adapter is
                // cleared too.
                AppUtils.getLogbookFile(this).delete();
                adapter.clear();
                break;
            case R.id.action_send_me_an_email:
                AppUtils.sendFeedbackEmail(this, app, 111);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void closeAndLog() {
        logger.logClose();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_logbook);
        dialog = null;
        // The cast requires the application class to be a VolumeContext subclass; otherwise it
        // throws ClassCastException.
        app = (VolumeContext) getApplication();
        logger = app.createLogger();
        logger.logCreate();
        ListView eventList = findViewById(R.id.lvEvents);
        // The entries are read only here, so lines appended later do not appear until the screen
        // is recreated.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, AppUtils.readLogbook(this));
        eventList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logbook, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        logger.logDestroy();
        // Set to null after the final log call, so any logger use after onDestroy would throw
        // NullPointerException.
        logger = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is logged; the key then goes on to the system, which closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            logger.logBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes a View so it can serve as a layout click handler; it logs finish, whereas the home
     * button logs close.
     */
    public void onOK(View view) {
        logger.logFinish();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.logPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.logStart();
        logger.logResume();
    }
}
