/*
 * A Preference subclass that adds no behaviour of its own; each constructor passes its arguments
 * unchanged to the matching Preference constructor.
 */
package it.claudio.chimera.volume;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

public class MyPreference extends Preference {

    public MyPreference(Context context) {
        super(context);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marked for Lollipop because that API level added the Preference constructor that takes a
     * defStyleRes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
