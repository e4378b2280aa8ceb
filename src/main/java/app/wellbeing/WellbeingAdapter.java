/*
 * Shows meal groups as expandable headers with their meal items as detail rows beneath them; each
 * holder binds its own model.
 */
package app.wellbeing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lorvavo.alrara.R;

import java.util.List;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import app.menu3.MealGroup;
import app.menu3.MealItem;
import app.wellbeing.holder.DetailViewHolder;
import app.wellbeing.holder.HeaderViewHolder;

public class WellbeingAdapter extends ExpandableRecyclerAdapter<MealGroup, MealItem, HeaderViewHolder, DetailViewHolder> {
    private List<MealGroup> items;

    public WellbeingAdapter(List<MealGroup> items) {
        super(items);
        this.items = items;

    }

    @Override
    public HeaderViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the layout parameters come from
        // the list while the RecyclerView adds the view itself.
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hyv_header, parent, false));
    }

    @Override
    public void onBindChildViewHolder(DetailViewHolder holder, int groupPosition, int itemPosition, MealItem item) {
        // Binding is left wholly to the holder; the group and item positions are not used.
        holder.bind(item);
    }

    @Override
    public void onBindParentViewHolder(HeaderViewHolder holder, int position, MealGroup item) {
        holder.bind(item);
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Detail rows follow the same inflation rule as the headers, with their own layout.
        return new DetailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hyv_detail, parent, false));
    }
}
