/*
 * Handles the continue button of the region dialog: it closes that dialog and opens a second
 * single-choice dialog listing the chosen region's municipalities, with the first one preselected.
 * That dialog's continue button goes to ProviderChoiceListener, which reads the three fields kept
 * here.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula;

import android.content.DialogInterface;

import com.lorvavo.alrara.R;

import app.ui2.ChoiceAdapter;
import app.ui2.RadioListAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.menu.model.GisData;
import app.menu.model.Municipality;

import java.util.List;

class MenuDialogListener implements DialogInterface.OnClickListener {
    final SetupActivity activity;
    final RadioListAdapter radioAdapter;
    final GisData gisData;

    MenuDialogListener(SetupActivity activity, RadioListAdapter radioAdapter, GisData gisData) {
        this.activity = activity;
        this.radioAdapter = radioAdapter;
        this.gisData = gisData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The region comes from the adapter's tracked selection, not from the which argument.
        List<Municipality> municipalities = radioAdapter.getSelectedItem().getMunicipalities();
        ChoiceAdapter municipalityAdapter = new ChoiceAdapter(activity, android.R.layout.select_dialog_singlechoice, municipalities);
        // An empty municipality list opens no further dialog, so no provider is set and no menus
        // load.
        if (!municipalities.isEmpty())
            new MaterialAlertDialogBuilder(activity)
                    .setSingleChoiceItems(municipalityAdapter, 0, null)
                    .setPositiveButton(R.string.wilma_continue, new ProviderChoiceListener(this, municipalityAdapter)).show();
    }
}
