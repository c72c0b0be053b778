/*
 * Lists installed apps off the main thread and hands them to the shared adapter. onPreExecute
 * marks the adapter as loading, shows the progress view and disables OK. doInBackground filters by
 * the system flag and by the current selection, then sorts. onPostExecute replaces the adapter's
 * rows and undoes those three loading marks.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the installed apps in the background and fills the adapter, sorted by label. Its fields
 * hold the filter it was started with, so the filter dialog can read them back.
 */
@SuppressWarnings("deprecation")
public class AppLoadTask extends AsyncTask<Void, Void, List<AppInfo>> {

    public final AppListAdapter adapter;
    public final PackageManager pm;
    public final boolean showSystemApps;
    public final View progressView;
    public final View okButton;
    // When set, only apps already in the adapter's selection are listed.
    public boolean onlySelected;

    public AppLoadTask(AppListAdapter adapter, PackageManager pm, boolean showSystemApps, ListView list,
            View progressView, View okButton) {
        this.adapter = adapter;
        this.pm = pm;
        this.showSystemApps = showSystemApps;
        this.progressView = progressView;
        this.okButton = okButton;
    }

    @Override
    protected void onPreExecute() {
        adapter.loading = true;
        progressView.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
    }

    @Override
    protected List<AppInfo> doInBackground(Void... params) {
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // A system app is skipped only when showSystemApps is false; with it true, every
            // installed app passes this check.
            if (!showSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // onlySelected is read here on the worker thread, so it has to be set before execute()
            // to take effect for this load.
            if (onlySelected && !adapter.selectedApps.contains(info.packageName)) {
                continue;
            }
            apps.add(new AppInfo(info.packageName, pm.getApplicationLabel(info)));
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Labels are compared ignoring case, so "alpha" sorts before "Beta" even though
                // 'B' comes before 'a' in plain string order.
                return a.label.toString().compareToIgnoreCase(b.label.toString());
            }
        });
        return apps;
    }

    @Override
    protected void onPostExecute(List<AppInfo> apps) {
        // clear and addAll swap the whole list in one pass on the UI thread, and loading stays
        // true until the new rows are in.
        adapter.clear();
        adapter.addAll(apps);
        adapter.notifyDataSetChanged();
        adapter.loading = false;
        progressView.setVisibility(View.GONE);
        okButton.setEnabled(true);
    }
}
