// Stand-in for expandable-recycler-view's ChildViewHolder (com.bignerdranch.android:expandablerecyclerview
// 3.0, not usable here: built on the old support library): the holder of a child row.
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Only a constructor: unlike the library's holder, there is no getChild, getParentAdapterPosition
 * or getChildAdapterPosition.
 */
public class ChildViewHolder<C> extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
