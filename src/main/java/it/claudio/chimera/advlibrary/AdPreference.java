/*
 * Preference subclass that adds no behaviour of its own and forwards each of the four standard
 * constructor forms to the framework, so it can be declared in preference XML or built in code.
 */
package it.claudio.chimera.advlibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

public class AdPreference extends Preference {

    public AdPreference(Context context) {
        super(context);
    }

    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument Preference constructor exists only from Lollipop on, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * This two-argument form is the one the framework calls when it inflates the preference from
     * XML.
     */
    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
