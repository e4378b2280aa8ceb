/*
 * Drives the repeating pulse of the help dialog's sample button: each run starts the button's
 * progress animation, posts the revert runnable 1200 ms later and posts itself 3200 ms later. With
 * the first post at 1000 ms after show, pulses fall at 1000, 4200 and 7400 ms and reverts at 2200,
 * 5400 and 8600 ms.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import android.os.Handler;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.lorvavo.alrara.R;

class ButtonPulseRunnable implements Runnable {

    final HelpDialogShowListener listener;
    final Handler handler;
    final Runnable animation;

    ButtonPulseRunnable(
            HelpDialogShowListener listener,
            Handler handler,
            Runnable animation
    ) {
        this.listener = listener;
        this.handler = handler;
        this.animation = animation;
    }

    @Override
    public void run() {

        // Returning here without reposting is what ends the loop once the dialog is dismissed.
        if (!listener.dialog.isShowing()) return;

        CircularProgressButton button =
                listener.view.findViewById(R.id.trayItemButton);

        button.startAnimation();

        handler.postDelayed(animation, 1200);

        handler.postDelayed(this, 3200);
    }
}
