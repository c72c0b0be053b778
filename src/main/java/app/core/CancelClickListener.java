package app.core;

import android.content.DialogInterface;

import it.claudio.chimera.volume.AppWhiteListActivity;

/**
 * Closes the filter dialog keeping the filter in use. The dialog writes its toggles straight into
 * filterChecked, so the values are put back from the last load task, which holds that filter.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public final AppWhiteListActivity activity;

    public CancelClickListener(AppWhiteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Index 0 is the system-apps toggle and index 1 the only-selected toggle, matching the two
        // filter fields of the current load task.
        activity.filterChecked[0] = activity.loadTask.showSystemApps;
        activity.filterChecked[1] = activity.loadTask.onlySelected;
        activity.filterDialog = null;
    }
}
