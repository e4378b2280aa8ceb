// Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// a row of data set labels under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
