/*
 * Starts the help dialog's demo once the dialog is on screen: it styles the sample button with a
 * white tint and a contrasting text colour, then builds a ButtonPulseRunnable and a
 * ButtonAnimationRunnable that share one Handler and one selected flag. The pulse reposts itself
 * and the revert on that Handler until the dialog stops showing, and each revert's
 * SelectionToggleCallback flips the selected icon.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.lorvavo.alrara.R;

import app.lessons.LessonCardAdapter;

/**
 * Class that will run a method when the help menu is shown
 */
class HelpDialogShowListener implements DialogInterface.OnShowListener {

    final CourseTrayViewer viewer;
    final View view;
    final AlertDialog dialog;

    HelpDialogShowListener(
            CourseTrayViewer viewer,
            View view,
            AlertDialog dialog
    ) {
        this.viewer = viewer;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // Starts unselected, so the first completed revert adds the selected icon and the next one
        // removes it.
        final boolean[] selected = new boolean[]{false};

        CircularProgressButton button =
                view.findViewById(R.id.trayItemButton);

        int tint = Color.parseColor("#ffffff");
        int textColor = LessonCardAdapter.contrastTextColor(tint);

        button.setBackgroundTintList(ColorStateList.valueOf(tint));
        button.setTextColor(textColor);
        button.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        button.setText("ATK.1");

        // Created in onShow on the UI thread, so every posted runnable runs on that thread's
        // looper.
        Handler handler = new Handler();

        Runnable animation =
                new ButtonAnimationRunnable(
                        this,
                        tint,
                        textColor,
                        selected
                );

        Runnable pulse =
                new ButtonPulseRunnable(
                        this,
                        handler,
                        animation
                );

        handler.postDelayed(pulse, 1000);
    }
}
