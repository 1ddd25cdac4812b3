/*
 * The tap-speed slider: stores its key ("prefTapSpeed") as an int in ms, 300 unless set. Once
 * locked it shows the lock and the bar does not move.
 */
package com.talvovex.knockz;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * The bar works in offsets from MIN: its range is 0 to MAX - MIN, which is 0 to 900, and a
     * progress p stands for p + MIN ms, so progress 200 is 300 ms.
     */
    private static final int MIN = 100;
    private static final int MAX = 1000;

    /**
     * This 300 also serves as the fallback in onGetDefaultValue and when reading the persisted
     * int.
     */
    private int mValue = 300;
    private boolean mLocked = false;
    private TextView mValueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seek_bar_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With a persisted value this reads it, keeping mValue if none is stored. Otherwise it
        // takes the Integer that onGetDefaultValue produced from the XML default.
        mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mValueText = view.findViewById(R.id.seekBarPrefValue);
        mValueText.setText(mValue + " ms");
        view.findViewById(R.id.iconSeek).setVisibility(mLocked ? View.VISIBLE : View.GONE);
        SeekBar bar = view.findViewById(R.id.seekBarPrefSeekBar);
        bar.setMax(MAX - MIN);
        bar.setProgress(mValue - MIN);
        // The bar is disabled when locked or when the preference itself is disabled, so key
        // presses and drags then reach no listener that would persist.
        bar.setEnabled(!mLocked && isEnabled());
        bar.setOnSeekBarChangeListener(this);
    }

    /**
     * notifyChanged() makes the list rebind this row, so onBindView shows the lock icon and
     * disables the bar even for a row already on screen.
     */
    public void setLocked() {
        mLocked = true;
        notifyChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes are stored. The setProgress call in onBindView reports fromUser false,
        // so binding never writes a value. A change listener that returns false vetoes the step. A
        // key step of 45 from progress 200 stores 345.
        if (fromUser && callChangeListener(progress + MIN)) {
            mValue = progress + MIN;
            persistInt(mValue);
            // mValueText is always set here because onBindView assigns it before wiring this
            // listener.
            mValueText.setText(mValue + " ms");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
