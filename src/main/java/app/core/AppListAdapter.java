package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import it.claudio.chimera.virtual.volume.R;

import java.util.List;
import java.util.Vector;

/**
 * Rows of installed apps, each a checkbox that adds or removes its package from the selection.
 */
public class AppListAdapter extends ArrayAdapter<AppInfo> implements View.OnClickListener {

    public final int resource;
    /**
     * The owner's vector is stored, not copied, so clicks change the owner's selection directly.
     */
    public final Vector<String> selectedApps;
    // True while AppLoadTask fills the list.
    public boolean loading;

    public AppListAdapter(Context context, int resource, List<AppInfo> apps, Vector<String> selectedApps) {
        super(context, resource, apps);
        this.resource = resource;
        this.selectedApps = selectedApps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without attaching, because the ListView adds the returned row itself.
            view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        }
        AppInfo info = getItem(position);
        CheckBox checkBox = view.findViewById(R.id.cbSelected);
        // The tag tells onClick which package the (possibly recycled) row shows now. A click
        // listener does not fire on setChecked, so refilling a row changes no selection.
        checkBox.setTag(info.packageName);
        checkBox.setText(info.label);
        checkBox.setChecked(selectedApps.contains(info.packageName));
        checkBox.setOnClickListener(this);
        return view;
    }

    // Runs after the checkbox has toggled itself.
    @Override
    public void onClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        String packageName = (String) checkBox.getTag();
        if (checkBox.isChecked()) {
            // The check keeps each package in the vector once. Vector.remove(Object) drops only
            // the first match, so a second copy would survive unticking.
            if (!selectedApps.contains(packageName)) {
                selectedApps.add(packageName);
            }
        } else {
            selectedApps.remove(packageName);
        }
    }
}
