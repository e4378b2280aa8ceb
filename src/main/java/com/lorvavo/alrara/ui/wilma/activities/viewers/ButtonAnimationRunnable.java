/*
 * Reverts the help dialog's sample button through Animator2.revertButton while the dialog is still
 * showing. It passes a SelectionToggleCallback that later restyles the button from the tint, text
 * colour and shared selected flag held here.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import app.chat.Animator2;

import com.lorvavo.alrara.R;

class ButtonAnimationRunnable implements Runnable {

    final HelpDialogShowListener listener;
    final int tint;
    final int textColor;
    /**
     * One-element array shared with HelpDialogShowListener and SelectionToggleCallback, so the
     * selected state carries over from one pulse cycle to the next.
     */
    final boolean[] selected;

    ButtonAnimationRunnable(
            HelpDialogShowListener listener,
            int tint,
            int textColor,
            boolean[] selected
    ) {
        this.listener = listener;
        this.tint = tint;
        this.textColor = textColor;
        this.selected = selected;
    }

    @Override
    public void run() {

        if (!listener.dialog.isShowing()) return;

        CircularProgressButton button =
                listener.view.findViewById(R.id.trayItemButton);

        new Animator2().revertButton(
                button,
                new SelectionToggleCallback(
                        this,
                        button
                )
        );
    }
}
