/*
 * Completes the region and municipality choice: it builds a LocationPath from the loaded GIS data,
 * the chosen region and the checked municipality, stores it on SetupActivity, and starts the menu
 * load.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.ui2.ChoiceAdapter;

import app.menu.model.LocationPath;

class ProviderChoiceListener implements DialogInterface.OnClickListener {
    final MenuDialogListener menuDialogListener;
    final ChoiceAdapter choiceAdapter;

    ProviderChoiceListener(MenuDialogListener menuDialogListener, ChoiceAdapter choiceAdapter) {
        this.menuDialogListener = menuDialogListener;
        this.choiceAdapter = choiceAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Read from the dialog's list, which starts checked at position 0, so confirming without
        // touching the list picks the first municipality.
        int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        menuDialogListener.activity.selectedProvider = new LocationPath(menuDialogListener.gisData, menuDialogListener.radioAdapter.getSelectedItem(), choiceAdapter.getItem(checkedPosition));
        // Runs after selectedProvider is set, because loadMenus passes that field to
        // fetchMenuData.
        menuDialogListener.activity.loadMenus();
    }
}
