// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// a text in the chart's bottom right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Fixed here, while the library lets setText change it.
     */
    private final String mText = "Description Label";

    public String getText() {
        return mText;
    }
}
