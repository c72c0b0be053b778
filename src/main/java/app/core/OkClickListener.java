package app.core;

import android.content.DialogInterface;

import it.claudio.chimera.virtual.volume.R;
import it.claudio.chimera.volume.AppWhiteListActivity;

/**
 * Applies the filter chosen in the dialog by reloading the app list with it.
 */
@SuppressWarnings("deprecation")
public class OkClickListener implements DialogInterface.OnClickListener {

    public final AppWhiteListActivity activity;

    public OkClickListener(AppWhiteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Index 0 is "show also system apps", index 1 "show only selected apps".
        boolean[] filter = activity.filterChecked;
        // A new task each time, since an AsyncTask runs only once. Its fields become the filter in
        // use that Cancel restores.
        AppLoadTask task = new AppLoadTask(activity.appAdapter, activity.getPackageManager(), filter[0],
                activity.appList, activity.findViewById(R.id.pbLoading), activity.findViewById(R.id.bOK));
        task.onlySelected = filter[1];
        // Stored before execute, so CancelClickListener reads this filter even while it is still
        // loading.
        activity.loadTask = task;
        task.execute(new Void[0]);
        activity.filterDialog = null;
    }
}
