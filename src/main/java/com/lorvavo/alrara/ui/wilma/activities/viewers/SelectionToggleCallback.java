/*
 * Runs when Animator2 finishes reverting the help dialog's sample button: it re-applies the tint,
 * text colour and label from the owning ButtonAnimationRunnable. It then toggles the shared
 * selected flag and shows or clears a left icon to match.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import app.chat.AnimationCallback;

import com.lorvavo.alrara.R;

class SelectionToggleCallback implements AnimationCallback {

    final ButtonAnimationRunnable animation;
    final CircularProgressButton button;

    SelectionToggleCallback(
            ButtonAnimationRunnable animation,
            CircularProgressButton button
    ) {
        this.animation = animation;
        this.button = button;
    }

    @Override
    public void onComplete() {

        // Covers a dialog that closed while the revert was running, matching the checks in both
        // runnables.
        if (!animation.listener.dialog.isShowing()) return;

        // Same styling as HelpDialogShowListener.onShow, applied again after each revert.
        button.setBackgroundTintList(ColorStateList.valueOf(animation.tint));
        button.setTextColor(animation.textColor);
        button.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
        button.setText("ATK.1");

        if (!animation.selected[0]) {

            animation.selected[0] = true;

            Drawable icon =
                    animation.listener.viewer.getResources()
                            .getDrawable(
                                    R.drawable.ic_tray_item_selected,
                                    animation.listener.viewer.getTheme()
                            );

            // Tinted with the text colour so the icon matches the label on the white background.
            icon.setColorFilter(
                    animation.textColor,
                    PorterDuff.Mode.SRC_IN
            );

            button.setCompoundDrawablesWithIntrinsicBounds(
                    icon,
                    null,
                    null,
                    null
            );

        } else {

            // Clearing all four compound drawables returns the button to its plain look for the
            // next cycle.
            animation.selected[0] = false;

            button.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null
            );
        }
    }
}
