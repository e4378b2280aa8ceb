/*
 * Reads two boolean flags from the MotionHelper styleable attributes and passes a progress value
 * on to views through the hook x. setProgress stores the value, then calls x for each view this
 * helper references when mCount is positive. With no references, it calls x for every child of the
 * parent that is not an h_2. The transition callbacks, w and x do nothing here, so any visible
 * effect comes from subclasses overriding them.
 */
package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

public class h_2 extends ConstraintHelper implements MotionLayout.TransitionListener {
    /**
     * Set from the onHide attribute and returned by u; stays false when the attribute is absent.
     */
    private boolean P0 = false;
    /**
     * Set from the onShow attribute and returned by v; stays false when the attribute is absent.
     */
    private boolean O0 = false;
    private float Q0;
    /**
     * Resolved again by getViews on every setProgress call that has references, so it follows the
     * current ids.
     */
    protected View[] R0;

    protected h_2() {
        super(null);
    }

    @Override
    public void onTransitionChange(MotionLayout layout, int pivotId, int location, float progress) {
    }

    @Override
    public void onTransitionStarted(MotionLayout layout, int pivotId, int location) {
    }

    @Override
    public void onTransitionCompleted(MotionLayout layout, int pivotId) {
    }

    @Override
    public void onTransitionTrigger(MotionLayout layout, int triggerId, boolean positive, float progress) {
    }

    public float getProgress() {
        return this.Q0;
    }

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        // With null attrs both flags keep their false defaults.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MotionHelper);
            int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.MotionHelper_onShow) {
                    this.O0 = a.getBoolean(attr, this.O0);
                } else if (attr == R.styleable.MotionHelper_onHide) {
                    this.P0 = a.getBoolean(attr, this.P0);
                }
            }
            // Releases the TypedArray, so it must come after the loop has read every index.
            a.recycle();
        }
    }

    public void setProgress(float progress) {
        this.Q0 = progress;
        int i = 0;
        if (this.mCount > 0) {
            // The cast requires the parent to be a ConstraintLayout whenever this helper
            // references views.
            this.R0 = getViews((ConstraintLayout) getParent());
            while (i < this.mCount) {
                x(this.R0[i], progress);
                i++;
            }
            return;
        }
        ViewGroup vg = (ViewGroup) getParent();
        int count = vg.getChildCount();
        while (i < count) {
            View child = vg.getChildAt(i);
            // Skipping h_2 children keeps this helper, and any like it, from receiving the
            // progress itself.
            if (!(child instanceof h_2)) {
                x(child, progress);
            }
            i++;
        }
    }

    public boolean t() {
        return false;
    }

    public boolean u() {
        return this.P0;
    }

    public boolean v() {
        return this.O0;
    }

    public void w(Canvas canvas) {
    }

    public void x(View view, float progress) {
    }
}
