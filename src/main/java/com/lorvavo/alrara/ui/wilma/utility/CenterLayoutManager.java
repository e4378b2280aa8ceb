/*
 * Makes RecyclerView smooth scrolls end with the target item centered in the visible area.
 * smoothScrollToPosition builds a CenterSmoothScroller for the requested position, and that
 * scroller replaces LinearSmoothScroller's edge alignment with a center-to-center offset.
 */
package com.lorvavo.alrara.ui.wilma.utility;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {
    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        // Scrolls so that the center of the view lines up with the center of the box
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the signed distance from the view's center to the box's center. For example,
            // box 0..1000 and view 800..1000 give 500 - 900 = -400, which moves the view 400
            // pixels toward the start. snapPreference is ignored.
            int boxCenter = boxStart + (boxEnd - boxStart) / 2;
            int viewCenter = viewStart + (viewEnd - viewStart) / 2;
            return boxCenter - viewCenter;
        }
    }
}
