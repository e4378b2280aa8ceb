// Stand-in for expandable-recycler-view's ExpandableRecyclerAdapter (com.bignerdranch.android:
// expandablerecyclerview 3.0, built on the old support library): a RecyclerView adapter over a list of
// parents, each followed by its children while it is expanded.
package com.bignerdranch.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers only expand, collapse and the whole-set, parent-changed and child-changed notifications;
 * the library's insert, remove and move notifications, its ExpandCollapseListener and its
 * onSaveInstanceState and onRestoreInstanceState are absent, so expansion states live only as long
 * as this adapter object.
 */
public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    protected List<P> mParentList;
    private final List<Boolean> mExpanded = new ArrayList<>();
    // the parents mExpanded was made for, to carry states over a data set change
    private final List<P> mKnownParents = new ArrayList<>();
    // one {parent index, child index or -1} per shown row
    private final List<int[]> mRows = new ArrayList<>();
    private final List<RecyclerView> mRecyclerViews = new ArrayList<>();

    public ExpandableRecyclerAdapter(@NonNull List<P> parentList) {
        mParentList = parentList;
        resetExpansion(null);
    }

    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType);

    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH parentViewHolder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH childViewHolder, int parentPosition, int childPosition, @NonNull C child);

    @NonNull
    public List<P> getParentList() {
        return mParentList;
    }

    private void resetExpansion(Map<P, Boolean> keep) {
        mExpanded.clear();
        mKnownParents.clear();
        mKnownParents.addAll(mParentList);
        for (P parent : mParentList) {
            Boolean kept = keep != null ? keep.get(parent) : null;
            mExpanded.add(kept != null ? kept : parent.isInitiallyExpanded());
        }
        rebuildRows();
    }

    private void rebuildRows() {
        // parents added or removed without notifyParentDataSetChanged: new ones start as they ask
        while (mExpanded.size() > mParentList.size()) mExpanded.remove(mExpanded.size() - 1);
        for (int p = mExpanded.size(); p < mParentList.size(); p++) mExpanded.add(mParentList.get(p).isInitiallyExpanded());
        mRows.clear();
        for (int p = 0; p < mParentList.size(); p++) {
            mRows.add(new int[]{p, -1});
            if (mExpanded.get(p)) {
                List<C> children = mParentList.get(p).getChildList();
                int n = children == null ? 0 : children.size();
                for (int c = 0; c < n; c++) mRows.add(new int[]{p, c});
            }
        }
    }

    private int flatIndexOfParent(int parentPosition) {
        for (int i = 0; i < mRows.size(); i++) {
            int[] row = mRows.get(i);
            if (row[0] == parentPosition && row[1] < 0) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    int parentIndexAt(int flatPosition) {
        return flatPosition < mRows.size() ? mRows.get(flatPosition)[0] : RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    /**
     * Always 0 for a parent row and 1 for a child, unlike the library, where getParentViewType and
     * getChildViewType can be overridden; subclasses get exactly one view type for each kind of
     * row.
     */
    @Override
    public int getItemViewType(int flatPosition) {
        int[] row = mRows.get(flatPosition);
        return row[1] < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup, viewType);
            holder.mAdapter = this;
            return holder;
        }
        return onCreateChildViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int flatPosition) {
        int[] row = mRows.get(flatPosition);
        P parent = mParentList.get(row[0]);
        if (row[1] < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.itemView.setOnClickListener(parentHolder);
            parentHolder.setExpanded(mExpanded.get(row[0]));
            onBindParentViewHolder(parentHolder, row[0], parent);
        } else {
            onBindChildViewHolder((CVH) holder, row[0], row[1], parent.getChildList().get(row[1]));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerViews.remove(recyclerView);
    }

    // tells the shown holders of a parent row its new state
    private void updateHolders(int flat, boolean expanded) {
        for (RecyclerView rv : mRecyclerViews) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(flat);
            if (holder instanceof ParentViewHolder && ((ParentViewHolder<?, ?>) holder).isExpanded() != expanded) {
                ((ParentViewHolder<?, ?>) holder).setExpanded(expanded);
            }
        }
    }

    /**
     * No ExpandCollapseListener is told of the change here or in collapseParent, unlike the
     * library.
     */
    public void expandParent(int parentPosition) {
        rebuildRows();
        if (parentPosition < 0 || parentPosition >= mParentList.size() || mExpanded.get(parentPosition)) return;
        mExpanded.set(parentPosition, true);
        rebuildRows();
        int flat = flatIndexOfParent(parentPosition);
        updateHolders(flat, true);
        List<C> children = mParentList.get(parentPosition).getChildList();
        if (children != null && !children.isEmpty()) notifyItemRangeInserted(flat + 1, children.size());
    }

    public void collapseParent(int parentPosition) {
        rebuildRows();
        if (parentPosition < 0 || parentPosition >= mParentList.size() || !mExpanded.get(parentPosition)) return;
        int flat = flatIndexOfParent(parentPosition);
        int shown = 0;
        while (flat + 1 + shown < mRows.size() && mRows.get(flat + 1 + shown)[1] >= 0) shown++;
        mExpanded.set(parentPosition, false);
        rebuildRows();
        updateHolders(flat, false);
        if (shown > 0) notifyItemRangeRemoved(flat + 1, shown);
    }

    public void collapseAllParents() {
        for (int p = 0; p < mParentList.size(); p++) collapseParent(p);
    }

    /** The parent list changed as a whole; keeps each remaining parent's expansion when asked to. */
    public void notifyParentDataSetChanged(boolean preserveExpansionState) {
        Map<P, Boolean> keep = null;
        if (preserveExpansionState) {
            // old and new parents are matched by equals()
            keep = new HashMap<>();
            for (int i = 0; i < mKnownParents.size(); i++) keep.put(mKnownParents.get(i), mExpanded.get(i));
        }
        resetExpansion(keep);
        notifyDataSetChanged();
    }

    /**
     * Redraws every row with notifyDataSetChanged and ignores parentPosition, whereas the library
     * notifies only the rows of that parent.
     */
    public void notifyParentChanged(int parentPosition) {
        rebuildRows();
        notifyDataSetChanged();
    }

    public void notifyChildChanged(int parentPosition, int childPosition) {
        if (parentPosition < mExpanded.size() && mExpanded.get(parentPosition)) {
            notifyItemChanged(flatIndexOfParent(parentPosition) + 1 + childPosition);
        }
    }
}
