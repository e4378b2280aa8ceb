/*
 * Shows schools as expandable parents with their classes as children, using
 * ExpandableRecyclerAdapter. When bound, parent rows receive the shared WilmaClient2, the current
 * ChildProfile and this adapter itself, while child rows receive the click listener. The showAll
 * flag is passed to both kinds of row.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import app.model2.ChildProfile;
import app.viewholder.MenuViewHolder;
import app.viewholder.RoomViewHolder;
import app.wilma.WilmaClient2;
import school.School;
import app.model2.SchoolClass;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.List;

public class SchoolAdapter extends ExpandableRecyclerAdapter<School, SchoolClass, RoomViewHolder, MenuViewHolder> {
    private final boolean showAll;
    private ChildProfile listener;
    private final WilmaClient2 storage;
    /**
     * Handed to each class row at bind time.
     */
    private final MenuViewHolder.OnItemClickListener selectionListener;

    public SchoolAdapter(Context context, List<School> schoolList, boolean showAll, ChildProfile callback, MenuViewHolder.OnItemClickListener eventListener) {
        super(schoolList);
        this.showAll = showAll;
        this.storage = WilmaClient2.getInstance(context);
        this.listener = callback;
        this.selectionListener = eventListener;
    }

    @Override
    public RoomViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return new RoomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_school, parent, false));
    }

    /**
     * Replaces the profile given to parent rows; rows already bound keep the one they got until
     * they are rebound.
     */
    public void setListener(ChildProfile listener) {
        this.listener = listener;
    }

    @Override
    public void onBindChildViewHolder(MenuViewHolder holder, int parentPosition, int childPosition, SchoolClass childListItem) {
        holder.bind(selectionListener, childListItem, showAll);
    }

    @Override
    public void onBindParentViewHolder(RoomViewHolder holder, int parentPosition, School parentListItem) {
        // Passes the row's position and this adapter, along with the shared client and the
        // profile.
        holder.bind(parentPosition, parentListItem, this.showAll, this.storage, this.listener, this);
    }

    @Override
    public MenuViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(childViewGroup.getContext()).inflate(R.layout.wilma_class, childViewGroup, false));
    }
}
