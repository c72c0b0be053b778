package app.core;

import android.content.DialogInterface;

import it.claudio.chimera.volume.AppWhiteListActivity;

/**
 * Records each toggle of the filter dialog into the activity's filterChecked. The filter in use
 * stays in the running AppLoadTask until OK starts a new one.
 */
public class FilterChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public final AppWhiteListActivity activity;

    public FilterChoiceListener(AppWhiteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        // which is the item index: 0 is system apps and 1 is only-selected, the order
        // OkClickListener reads them in.
        activity.filterChecked[which] = isChecked;
    }
}
