/*
 * Frame layout that shows one child at a time and animates between them. addView makes the first
 * child visible and hides later ones. setDisplayedChild then plays the out animation on the
 * current child, ending it as GONE, and the in animation on the new child. Both animations are
 * loaded once in the constructor and use a fast-out-slow-in interpolator, and currentView tracks
 * which child is shown.
 */
package com.lorvavo.alrara.ui.wilma.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lorvavo.alrara.R;

import app.async.ViewAnimations;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class AnimatingToggle extends FrameLayout {
    private final Animation animationOut;
    private final Animation animationIn;
    /**
     * The child currently shown; it is set by the first addView and by every setDisplayedChild,
     * and may be null.
     */
    private View currentView;

    public AnimatingToggle(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AnimatingToggle(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        this.animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.animation_toggle_out);
        this.animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.animation_toggle_in);

        animationOut.setInterpolator(new FastOutSlowInInterpolator());
        animationIn.setInterpolator(new FastOutSlowInInterpolator());
    }

    public void setDisplayedChild(View view) {
        // Passing the view already shown does nothing, so no animation replays. Passing null hides
        // the current child and leaves none shown.
        if (view == this.currentView) {
            return;
        }

        if (this.currentView != null) {
            ViewAnimations.hide(this.currentView, animationOut, View.GONE);
        }

        if (view != null) {
            ViewAnimations.show(view, animationIn);
        }

        this.currentView = view;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // In the layout editor, children keep their declared visibility.
        if (!this.isInEditMode()) {
            // First view is default
            if (getChildCount() == 1) {
                this.currentView = child;
                child.setVisibility(VISIBLE);
            } else {
                child.setVisibility(GONE);
            }

            child.setClickable(false);
        }
    }
}
