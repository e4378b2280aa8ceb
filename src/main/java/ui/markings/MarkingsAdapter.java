/*
 * Shows dietary options in a RecyclerView, one row per entry, with the diet code in one text view
 * and its translated full name in the other. The list is kept as given and read on every bind and
 * count, so changes to it only appear after the adapter is notified.
 */
package ui.markings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.menus.DietaryOption;

import java.util.List;

public class MarkingsAdapter extends RecyclerView.Adapter<MarkingsAdapter.MarkingViewHolder> {
    private final List<DietaryOption> markings;
    private final String tag = this.getClass().getSimpleName();


    public MarkingsAdapter(List<DietaryOption> markings) {
        this.markings = markings;
    }

    @Override
    public void onBindViewHolder(MarkingViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, so get stays inside the
        // list.
        final DietaryOption option = markings.get(position);

        holder.fullNameView.setText(option.getTranslatedName());
        holder.markingView.setText(option.getDiet());

    }

    @Override
    public MarkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hyv_markings, parent, false);
        return new MarkingViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return markings.size();
    }

    public class MarkingViewHolder extends RecyclerView.ViewHolder {
        TextView markingView;
        TextView fullNameView;

        MarkingViewHolder(View itemView) {
            super(itemView);
            this.markingView = itemView.findViewById(R.id.marking);
            this.fullNameView = itemView.findViewById(R.id.fullname);
        }


    }

}
