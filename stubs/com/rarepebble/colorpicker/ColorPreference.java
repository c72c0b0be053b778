package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stands in for the colour-picker library's preference: stores an int colour, without the picker
 * dialog.
 */
@SuppressWarnings("deprecation")
public class ColorPreference extends Preference {

    public int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Defaults are given as @color references.
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : color;
        color = restorePersistedValue ? getPersistedInt(color) : fallback;
        if (!restorePersistedValue) {
            persistInt(color);
        }
    }

    // Stored only when the change listener accepts the new colour.
    public void setColor(int value) {
        if (callChangeListener(value)) {
            color = value;
            persistInt(value);
            notifyChanged();
        }
    }
}
