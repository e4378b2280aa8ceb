// Stand-in for MPAndroidChart's AxisBase (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// an axis' range, grid lines, granularity and label formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter mFormatter;
    private boolean mDrawGridLines = true;
    private boolean mGranularityEnabled = false;
    private Float mMaximum;
    private Float mMinimum;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    /** The formatter set, or one that prints the value with up to two decimals. */
    public IAxisValueFormatter getValueFormatter() {
        if (mFormatter != null) return mFormatter;
        // Without a set formatter the stub always rounds to two decimals and drops trailing zeros
        // (2.50 gives 2.5), while the library picks the decimals from the label spacing.
        return (value, axis) -> {
            String s = String.format(java.util.Locale.ROOT, "%.2f", value);
            return s.replaceAll("\\.?0+$", "");
        };
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /** With granularity on, labels are only drawn at whole steps of the value range. */
    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
    }

    public void setAxisMinimum(float min) {
        mMinimum = min;
    }

    /** The fixed maximum, or the given data maximum when none was set. */
    public float getAxisMaximum(float dataMax) {
        return mMaximum != null ? mMaximum : dataMax;
    }

    /** The fixed minimum, or the given data minimum when none was set. */
    public float getAxisMinimum(float dataMin) {
        return mMinimum != null ? mMinimum : dataMin;
    }
}
