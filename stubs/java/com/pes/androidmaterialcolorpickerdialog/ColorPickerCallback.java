// Stand-in for the colour picker dialog's callback (com.pes.materialcolorpicker:library, not on Maven
// Central): told the chosen colour (0xAARRGGBB, opaque) when the user confirms.
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
