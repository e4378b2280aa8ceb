/*
 * Feeds a list of MenuItem2 into an expandable list where the same type serves as both header and
 * detail row. Header rows are inflated from hyv_header and detail rows from hyv_detail, and
 * binding hands each item straight to its holder's bind.
 */
package app.ui.headers;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import app.holder.DetailViewHolder;
import app.holder.HeaderViewHolder;
import app.model.MenuItem2;

import java.util.List;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

public class HeaderDetailAdapter extends ExpandableRecyclerAdapter<MenuItem2, MenuItem2, HeaderViewHolder, DetailViewHolder> {
    private List<MenuItem2> items;

    /**
     * The same list is given to the base adapter, which builds its rows from it.
     */
    public HeaderDetailAdapter(List<MenuItem2> items) {
        super(items);
        this.items = items;
    }

    @Override
    public HeaderViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, leaving the RecyclerView to add the view.
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hyv_header, parent, false));
    }

    @Override
    public void onBindChildViewHolder(DetailViewHolder holder, int groupPosition, int childPosition, MenuItem2 menuItem) {
        holder.bind(menuItem);
    }

    @Override
    public void onBindParentViewHolder(HeaderViewHolder holder, int groupPosition, MenuItem2 group) {
        holder.bind(group);
    }

    @Override
    public DetailViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hyv_detail, parent, false));
    }
}
