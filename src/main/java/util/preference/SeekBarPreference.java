package util.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import app.ids.PreferenceWidgetIds;
import app.ids.SeekBarIds;
import app.ids.SeekBarPreferenceStyleable;

/**
 * A preference holding an int from 0 to max, edited with a slider in its widget area.
 */
@SuppressWarnings("deprecation")
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * setValue stores any int. Only the slider keeps user input within 0..maxValue.
     */
    public int value;
    public int maxValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    // Reads max (100 when not given) and puts the slider in the widget area.
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, SeekBarPreferenceStyleable.SeekBarPreference);
        maxValue = a.getInt(SeekBarPreferenceStyleable.SeekBarPreference_max, 100);
        a.recycle();
        setWidgetLayoutResource(PreferenceWidgetIds.preference_widget_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // 0 when the default attribute is absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The current value, 0 unless it was set earlier, is the fallback when nothing is
            // stored.
            value = getPersistedInt(value);
        } else {
            // A default that is not an Integer keeps the current value, and that value is still
            // persisted.
            value = defaultValue instanceof Integer ? (Integer) defaultValue : value;
            persistInt(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(SeekBarIds.seekbar);
        if (seekBar != null) {
            // Detached so that setMax and setProgress, which can clamp and report progress, reach
            // no listener while the bar is rebound.
            seekBar.setOnSeekBarChangeListener(null);
            // Max must come before progress. With an old max of 50, setting 80 first would clamp
            // it to 50.
            seekBar.setMax(maxValue);
            seekBar.setProgress(value);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    // Only moves made by the user are stored, and only if the change listener accepts them;
    // otherwise the bar goes back to the stored value.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (callChangeListener(progress)) {
            value = progress;
            persistInt(progress);
        } else {
            // This change is not from the user, so the call returns at the top of this method.
            seekBar.setProgress(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(value);
        notifyChanged();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // value is not adjusted. A value above the new max is shown clamped but stays stored.
        notifyChanged();
    }

    public int getMaxValue() {
        return maxValue;
    }
}
