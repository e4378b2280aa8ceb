// Stand-in for MPAndroidChart's YAxis (com.github.PhilJay:MPAndroidChart, not on Maven Central).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private final AxisDependency mDependency;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    /** Which side's axis a data set is scaled against. */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
