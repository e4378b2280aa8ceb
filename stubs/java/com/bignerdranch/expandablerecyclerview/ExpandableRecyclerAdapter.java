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

public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    protected List<P> mParentList;
    private final List<Boolean> mExpanded = new ArrayList<>();
    // the parents mExpanded was made for, to carry states over a data set change
    private final List<P> mKnownParents = new ArrayList<>();
    // one entry per shown row: a ParentRow, or the child itself. As in the library, a row keeps what it was
    // made for until a notify method replaces it, and its parent and child positions are counted from the rows.
    private final List<Object> mRows = new ArrayList<>();
    private final List<RecyclerView> mRecyclerViews = new ArrayList<>();

    private static final class ParentRow {
        final Object parent;

        ParentRow(Object parent) {
            this.parent = parent;
        }
    }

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
            mRows.add(new ParentRow(mParentList.get(p)));
            if (mExpanded.get(p)) {
                List<C> children = mParentList.get(p).getChildList();
                if (children != null) mRows.addAll(children);
            }
        }
    }

    private int flatIndexOfParent(int parentPosition) {
        int parents = 0;
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i) instanceof ParentRow && parents++ == parentPosition) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    int parentIndexAt(int flatPosition) {
        if (flatPosition >= mRows.size()) return RecyclerView.NO_POSITION;
        int parent = -1;
        for (int i = 0; i <= flatPosition; i++) if (mRows.get(i) instanceof ParentRow) parent++;
        return parent;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int flatPosition) {
        return mRows.get(flatPosition) instanceof ParentRow ? TYPE_PARENT : TYPE_CHILD;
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
        Object row = mRows.get(flatPosition);
        int parentPosition = parentIndexAt(flatPosition);
        if (row instanceof ParentRow) {
            PVH parentHolder = (PVH) holder;
            parentHolder.itemView.setOnClickListener(parentHolder);
            parentHolder.setExpanded(mExpanded.get(parentPosition));
            onBindParentViewHolder(parentHolder, parentPosition, (P) ((ParentRow) row).parent);
        } else {
            onBindChildViewHolder((CVH) holder, parentPosition, flatPosition - flatIndexOfParent(parentPosition) - 1, (C) row);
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
        while (flat + 1 + shown < mRows.size() && !(mRows.get(flat + 1 + shown) instanceof ParentRow)) shown++;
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
     * An item change, not a structural one, as in the library: the parent's row and the rows after it, one
     * per child it has now, are redrawn, so its number of children must stay the same.
     */
    public void notifyParentChanged(int parentPosition) {
        P parent = mParentList.get(parentPosition);
        int flat = flatIndexOfParent(parentPosition);
        mRows.set(flat, new ParentRow(parent));
        int changed = 1;
        if (mExpanded.get(parentPosition)) {
            for (C child : parent.getChildList()) mRows.set(flat + changed++, child);
        }
        notifyItemRangeChanged(flat, changed);
    }

    /** The parent's child at childPosition was newly inserted; shown only while the parent is expanded. */
    public void notifyChildInserted(int parentPosition, int childPosition) {
        if (mExpanded.get(parentPosition)) {
            int flat = flatIndexOfParent(parentPosition) + 1 + childPosition;
            mRows.add(flat, mParentList.get(parentPosition).getChildList().get(childPosition));
            notifyItemInserted(flat);
        }
    }

    /** The parent's child that was at childPosition has been removed. */
    public void notifyChildRemoved(int parentPosition, int childPosition) {
        if (mExpanded.get(parentPosition)) {
            int flat = flatIndexOfParent(parentPosition) + 1 + childPosition;
            mRows.remove(flat);
            notifyItemRemoved(flat);
        }
    }

    public void notifyChildChanged(int parentPosition, int childPosition) {
        if (parentPosition < mExpanded.size() && mExpanded.get(parentPosition)) {
            int flat = flatIndexOfParent(parentPosition) + 1 + childPosition;
            mRows.set(flat, mParentList.get(parentPosition).getChildList().get(childPosition));
            notifyItemChanged(flat);
        }
    }
}
