/*
 * Lists Category items in rows inflated from hyv_markings. Each row shows the category's name as
 * the short marking and its description as the full name. The list passed in is read in place, and
 * rows have no click handling.
 */
package app.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import app.menu4.Category;

public class MarkingAdapter extends RecyclerView.Adapter<MarkingAdapter.MarkingViewHolder> {
    private final List<Category> items;
    private final String tag = this.getClass().getSimpleName();

    public MarkingAdapter(List<Category> items) {
        this.items = items;
    }

    @Override
    public MarkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hyv_markings, parent, false);
        return new MarkingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MarkingViewHolder holder, int position) {
        Category marking = items.get(position);
        // Note the crossover: the description fills the fullname view while the name fills the
        // marking view.
        holder.fullName.setText(marking.getDescription());
        holder.marking.setText(marking.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MarkingViewHolder extends RecyclerView.ViewHolder {
        TextView marking;
        TextView fullName;

        MarkingViewHolder(View view) {
            super(view);
            marking = view.findViewById(R.id.marking);
            fullName = view.findViewById(R.id.fullname);
        }
    }
}
