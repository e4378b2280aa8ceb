// Stand-in for the material colour picker dialog (com.pes.materialcolorpicker:library, not on Maven
// Central): a plain dialog with a preview, red/green/blue sliders, the hex code and a Select button
// that hands the colour to its ColorPickerCallback.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Dialog {
    private int red, green, blue;
    private ColorPickerCallback callback;
    private View preview;
    private TextView hexView;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        this.red = clamp(red);
        this.green = clamp(green);
        this.blue = clamp(blue);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        preview = new View(getContext());
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 5));
        root.addView(slider(0, red));
        root.addView(slider(1, green));
        root.addView(slider(2, blue));
        // The hex code is only displayed in this stub; the library shows it in an editable field.
        hexView = new TextView(getContext());
        root.addView(hexView);
        Button select = new Button(getContext());
        select.setText(android.R.string.ok);
        // The dialog stays open after the callback, as the library's does unless its auto-close is
        // turned on.
        select.setOnClickListener(v -> {
            if (callback != null) callback.onColorChosen(getColor());
        });
        root.addView(select);
        setContentView(root);
        refresh();
    }

    private SeekBar slider(int channel, int value) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (channel == 0) red = progress;
                else if (channel == 1) green = progress;
                else blue = progress;
                refresh();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    private void refresh() {
        preview.setBackgroundColor(getColor());
        hexView.setText(String.format("#%06X", 0xFFFFFF & getColor()));
    }
}
