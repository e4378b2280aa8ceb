// Stand-in for MPAndroidChart's ColorTemplate (com.github.PhilJay:MPAndroidChart, not on Maven Central).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /** Android's holo blue. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
