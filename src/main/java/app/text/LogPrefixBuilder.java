package app.text;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * Builds logbook lines piece by piece, and chains the header categories of the flat settings
 * screen.
 */
@SuppressWarnings("deprecation")
public class LogPrefixBuilder {

    public final StringBuilder text = new StringBuilder();

    public static LogPrefixBuilder begin(String prefix) {
        return new LogPrefixBuilder().append(prefix);
    }

    public LogPrefixBuilder append(String part) {
        text.append(part);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }

    /**
     * Adds the current category and the preferences of xmlRes after it, then returns a new
     * category titled nextTitleRes for the next call.
     */
    public static PreferenceCategory addHeaderCategory(PreferenceActivity activity, PreferenceCategory category,
            int xmlRes, Context context, int nextTitleRes) {
        activity.getPreferenceScreen().addPreference(category);
        activity.addPreferencesFromResource(xmlRes);
        PreferenceCategory next = new PreferenceCategory(context);
        next.setTitle(nextTitleRes);
        return next;
    }
}
