package app.text;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Chains the header categories of the flat settings screen.
 */
@SuppressWarnings("deprecation")
public class LogPrefixBuilder {

    /**
     * Adds the current category and the preferences of xmlRes after it, then returns a new
     * category titled nextTitleRes for the next call.
     */
    public static PreferenceCategory addHeaderCategory(PreferenceActivity activity, PreferenceCategory category,
            int xmlRes, Context context, int nextTitleRes) {
        // The category goes in before its preferences so they appear under it. The returned
        // category shows only if it is passed to a later call.
        activity.getPreferenceScreen().addPreference(category);
        activity.addPreferencesFromResource(xmlRes);
        PreferenceCategory next = new PreferenceCategory(context);
        next.setTitle(nextTitleRes);
        return next;
    }
}
