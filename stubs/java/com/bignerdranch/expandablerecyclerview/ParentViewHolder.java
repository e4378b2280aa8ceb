// Stand-in for expandable-recycler-view's ParentViewHolder (com.bignerdranch.android:expandablerecyclerview
// 3.0, not usable here: built on the old support library): the holder of a parent row; a tap on the row
// expands or collapses it.
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

public class ParentViewHolder<P extends Parent<C>, C> extends RecyclerView.ViewHolder implements View.OnClickListener {
    ExpandableRecyclerAdapter<?, ?, ?, ?> mAdapter;
    private boolean mExpanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * Only stores the flag; unlike the library, there is no onExpansionToggled hook for subclasses
     * to react to the change.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public void onClick(View v) {
        int flat = getBindingAdapterPosition();
        if (mAdapter == null || flat == RecyclerView.NO_POSITION) return;
        int parent = mAdapter.parentIndexAt(flat);
        setExpanded(!mExpanded);
        if (mExpanded) mAdapter.expandParent(parent);
        else mAdapter.collapseParent(parent);
    }
}
