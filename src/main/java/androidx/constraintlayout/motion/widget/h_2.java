package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The three callbacks from j_2 do nothing here; progress reaches views only through setProgress,
 * which calls x.
 */
public class h_2 extends androidx.constraintlayout.widget.b_2 implements j_2.d_2 {
    private boolean P0 = false;
    private boolean O0 = false;
    private float Q0;
    protected View[] R0;

    protected h_2() {
        super(null);
    }

    @Override
    public void a(j_2 layout, int pivotId, int location, float progress) {
    }

    @Override
    public void b(j_2 layout, int pivotId, int location) {
    }

    @Override
    public void c(j_2 layout, int pivotId) {
    }

    public float getProgress() {
        return this.Q0;
    }

    @Override
    protected void m(AttributeSet attrs) {
        super.m(attrs);
        if (attrs != null) {
            // Reads two boolean attributes; any missing from the XML keep their false defaults,
            // and the TypedArray is recycled afterwards.
            TypedArray a = getContext().obtainStyledAttributes(attrs, androidx.constraintlayout.widget.i_2.B6);
            int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                if (attr == androidx.constraintlayout.widget.i_2.D6) {
                    this.O0 = a.getBoolean(attr, this.O0);
                } else if (attr == androidx.constraintlayout.widget.i_2.C6) {
                    this.P0 = a.getBoolean(attr, this.P0);
                }
            }
            a.recycle();
        }
    }

    /**
     * When G0 is above zero, only the first G0 views from R0 receive x; otherwise every sibling
     * except other h_2 views does.
     */
    public void setProgress(float progress) {
        this.Q0 = progress;
        int i = 0;
        if (this.G0 > 0) {
            // R0 is rebuilt from the parent on every call, and the parent must be a
            // ConstraintLayout or the cast fails.
            this.R0 = l((ConstraintLayout) getParent());
            while (i < this.G0) {
                x(this.R0[i], progress);
                i++;
            }
            return;
        }
        // On this path the parent only needs to be a ViewGroup.
        ViewGroup vg = (ViewGroup) getParent();
        int count = vg.getChildCount();
        while (i < count) {
            View child = vg.getChildAt(i);
            // Other h_2 views are skipped, so none of them receives x from this one.
            if (!(child instanceof h_2)) {
                x(child, progress);
            }
            i++;
        }
    }

    public boolean t() {
        return false;
    }

    /**
     * u and v return the flags read from the C6 and D6 attributes respectively.
     */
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
