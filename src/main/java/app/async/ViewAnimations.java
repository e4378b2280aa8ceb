/*
 * Runs an Animation on a View while changing its visibility. show makes the view visible before
 * animating it in. hide animates first, applies the target visibility only when the animation
 * ends, and reports completion through a Promise.
 */
package app.async;

import android.view.View;
import android.view.animation.Animation;

/**
 * Convenience helper to do stuff with animations and views.
 */
public class ViewAnimations {

    public static void show(View view, Animation animation) {
        // A view that is already visible is left alone, so show does not restart its animation.
        if (view.getVisibility() == View.VISIBLE)
            return;
        view.clearAnimation();
        animation.reset();
        animation.setStartTime(0);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public static Promise<Boolean> hide(final View view, final Animation animation, final int visibility) {
        final SettableFuture<Boolean> result = new SettableFuture<Boolean>();

        // If the view already has the target visibility, the promise completes at once with true
        // and no animation runs.
        if (view.getVisibility() == visibility) {
            result.setValue(true);
        } else {
            view.clearAnimation();
            animation.reset();
            animation.setStartTime(0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(visibility);
                    result.setValue(true);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }

        return result;
    }
}
