/*
 * Drives two eased progress values, phaseX and phaseY, from 0 to 1 so that other code can read
 * them as they change. Each value gets its own ObjectAnimator, which finds setPhaseX and setPhaseY
 * through the property names, so those setters must keep those names.
 */
package animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * PhaseAnimator animates the phaseX and phaseY properties from 0 to 1,
 * with separate durations and easings for X and Y.
 * The update listener is attached to the longer of the two animations.
 */

public class PhaseAnimator {
    /**
     * Both start at 1, so a reader that runs before any animation sees the full value.
     */
    protected float phaseX = 1, phaseY = 1;
    private ValueAnimator.AnimatorUpdateListener listener;

    public PhaseAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    private ObjectAnimator createPhaseXAnimator(int duration, Easings.Easing easing) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phaseX", new float[]{0, 1});
        animator.setInterpolator(easing);
        animator.setDuration(duration);
        return animator;
    }

    private ObjectAnimator createPhaseYAnimator(int duration, Easings.Easing easing) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phaseY", new float[]{0, 1});
        animator.setInterpolator(easing);
        animator.setDuration(duration);
        return animator;
    }

    public void animate(int inDurationX, int inDurationY) {
        animateWithEasings(inDurationX, inDurationY, Easings.LINEAR, Easings.LINEAR);
    }

    public void animateWithEasings(int inDurationX, int inDurationY,
                                   Easings.Easing easingX, Easings.Easing easingY) {
        ObjectAnimator xAnimator = createPhaseXAnimator(inDurationX, easingX);
        ObjectAnimator yAnimator = createPhaseYAnimator(inDurationY, easingY);

        // Equal durations fall to the else branch, so in that case the listener goes on the Y
        // animator.
        if (inDurationX > inDurationY)
            xAnimator.addUpdateListener(listener);
        else
            yAnimator.addUpdateListener(listener);

        // Started back to back, so both phases begin from 0 together.
        xAnimator.start();
        yAnimator.start();
    }

    public float getPhaseY() {
        return phaseY;
    }

    public float getPhaseX() {
        return phaseX;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
    }

}
