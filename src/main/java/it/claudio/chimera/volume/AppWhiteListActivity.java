/*
 * Lets the user choose which installed apps are on the list stored in the app_whitelist
 * preference, whose entries are joined by tab characters. onCreate reads the saved list into
 * selectedApps, hands it to a list adapter, and starts an asynchronous task that fills that
 * adapter; saving and the filter dialog are refused until loading ends. OK writes the list back
 * with a synchronous commit and broadcasts an in-process reload command; the same save also runs
 * whenever the activity state is saved. In this screen the is_whitelist flag only switches the
 * heading to the blacklist text.
 */
package it.claudio.chimera.volume;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppInfo;
import app.core.AppListAdapter;
import app.core.AppLoadTask;
import app.core.AppUtils;
import app.core.CancelClickListener;
import app.core.EventLogger;
import app.core.FilterChoiceListener;
import app.core.LocalBroadcaster;
import app.core.OkClickListener;
import app.core.VolumeContext;

import it.claudio.chimera.virtual.volume.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class AppWhiteListActivity extends Activity implements AdapterView.OnItemClickListener {

    public SharedPreferences prefs;
    public AlertDialog filterDialog;
    public AppLoadTask loadTask;
    /**
     * Passed to appAdapter in onCreate and joined back into the preference by saveSelection.
     */
    public Vector<String> selectedApps;
    public AppListAdapter appAdapter;
    public AppListAdapter pendingAdapter;
    public ListView appList;
    public String[] filterNames;
    /**
     * Index-aligned with filterNames: entry i is the checked state of filter i, and the dialog
     * builder takes this array as the initial checks.
     */
    public boolean[] filterChecked;
    public VolumeContext app;
    public EventLogger logger;

    /**
     * Returns false without writing anything while the app list is still loading; otherwise it
     * saves and notifies, then returns true so the caller may close the screen.
     */
    public boolean trySave() {
        if (appAdapter.loading) {
            return false;
        }
        saveSelection();
        // Tells the service in the same process to reload the list: a "command" with cmd "a".
        LocalBroadcaster.getInstance(this).sendBroadcast(
            new Intent("command").putExtra("cmd", "a")
        );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finishWithLog();
                return true;
            case R.id.action_more_apps:
                AppUtils.openDeveloperPage(this);
                return true;
            case R.id.action_rate_app:
                AppUtils.openPlayStore(this, null);
                break;
            case R.id.action_filter_apps:
                if (appAdapter.loading) {
                    showStillLoading();
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setMultiChoiceItems(filterNames, filterChecked, new FilterChoiceListener(this));
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setTitle(R.string.select_filter);
                    dialogBuilder.setPositiveButton(R.string.ok, new OkClickListener(this));
                    dialogBuilder.setNeutralButton(R.string.cancel, new CancelClickListener(this));
                    // Kept in filterDialog so onPause can dismiss it. Because the dialog is not
                    // cancelable, only its OK or Cancel button closes it.
                    filterDialog = dialogBuilder.create();
                    filterDialog.show();
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void finishWithLog() {
        logger.logClose();
        finish();
    }

    public final void saveSelection() {
        app.recordEvents("App", "Selected", selectedApps);
        // Uses the same tab separator that onCreate splits on; for example, [a, b] becomes a, tab,
        // b, and an empty selection becomes the empty string.
        String apps = TextUtils.join("\t", selectedApps);
        // commit writes synchronously and reports whether it succeeded, so the failure branch
        // below can react at once.
        boolean committed = prefs.edit().putString("app_whitelist", apps).commit();
        if (committed) {
            app.onFinish();
            return;
        }
        Toast.makeText(this, R.string.error_saving_app_list, Toast.LENGTH_SHORT).show();
        app.recordEvents("App", "ErrorSaving", selectedApps);
        String message = getString(R.string.error_saving_app_list);
        app.crashWithMessage(message);
    }

    public void showStillLoading() {
        Toast.makeText(this, R.string.still_loading_try_again_later, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops a running load and closes the screen without calling saveSelection.
     */
    public void onCancel(View view) {
        if (!loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        logger.logFinish();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_whitelist);
        filterDialog = null;
        ArrayList<AppInfo> apps = new ArrayList<>();
        app = (VolumeContext) getApplicationContext();
        logger = app.createLogger();
        logger.logCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The filters start with system apps shown and the only-selected filter off.
        filterNames = new String[] {getString(R.string.show_also_system_apps), getString(R.string.show_only_selected_apps)};
        filterChecked = new boolean[] {true, false};
        String defaultValue = getResources().getString(R.string.p_volume_icon_auto_show_apps_default_value);
        String savedApps = defaultValue;
        // A read failure, for example a ClassCastException when the key holds a non-string value,
        // is reported and the default list is kept.
        try {
            savedApps = prefs.getString("app_whitelist", defaultValue);
        } catch (Exception e) {
            app.reportError("Error reading string shared preferences app_whitelist", e);
            Log.e("AppWhiteListActivity", "Error getting app list", e);
        }
        boolean isWhiteList = prefs.getBoolean("is_whitelist", getResources().getBoolean(R.bool.p_app_list_is_white_default_value));
        if (!isWhiteList) {
            ((TextView) findViewById(R.id.tvWishList)).setText(R.string.app_blacklist);
        }
        // String.split on an empty string yields one empty element, so the empty case is handled
        // separately to give an empty selection; a, tab, b yields [a, b].
        String[] parts = savedApps.length() > 0 ? savedApps.split("\t") : new String[0];
        selectedApps = new Vector<>(Arrays.asList(parts));
        appList = findViewById(R.id.lvApps);
        appAdapter = new AppListAdapter(this.app, R.layout.app_list_item, apps, selectedApps);
        pendingAdapter = null;
        appList.setAdapter(appAdapter);
        appList.setOnItemClickListener(this);
        // The task receives the list, the progress bar and the OK button views; it is stored in
        // loadTask so onCancel and onDestroy can cancel it.
        loadTask = new AppLoadTask(appAdapter, getPackageManager(), true, appList, findViewById(R.id.pbLoading), findViewById(R.id.bOK));
        loadTask.execute(new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_list, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // A load still running would fill the views of a screen that is gone.
        loadTask.cancel(true);
        logger.logDestroy();
        logger = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards a tap on the row to the row's checkbox, so both kinds of tap take the same
        // path.
        view.findViewById(R.id.cbSelected).performClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is only logged; the key then goes on to the system, which closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            logger.logBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onOK(View view) {
        if (trySave()) {
            logger.logFinish();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.logPause();
        // Set back to null after dismissing, so a later pause does not try to dismiss the same
        // dialog again.
        if (filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.logStart();
        logger.logResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving here as well keeps the current selection when the system stops the activity
        // without the user pressing OK.
        saveSelection();
    }
}
