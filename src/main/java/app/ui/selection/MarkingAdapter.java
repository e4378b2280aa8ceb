/*
 * Displays Marking entries, each row showing the entry's full name and its initials in separate
 * text views. The list is kept by reference, so later changes to it appear only after the adapter
 * is notified.
 */
package app.ui.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import app.menu3.Marking;

public class MarkingAdapter extends RecyclerView.Adapter<MarkingAdapter.MarkingViewHolder> {
    private List<Marking> items;
    private String tag = this.getClass().getSimpleName();

    public MarkingAdapter(List<Marking> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(MarkingViewHolder holder, int position) {
        // The row is filled straight from the entry at this position; no state is kept between
        // binds.
        Marking entry = items.get(position);

        holder.fullNameText.setText(entry.getName());
        holder.markingText.setText(entry.getInitials());
    }

    @Override
    public MarkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View rootView = in.inflate(R.layout.hyv_markings, parent, false);
        return new MarkingViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up both text views once per inflated hyv_markings row, so bind only sets text.
     */
    public class MarkingViewHolder extends RecyclerView.ViewHolder {
        TextView markingText, fullNameText;

        MarkingViewHolder(View root) {
            super(root);
            markingText = root.findViewById(R.id.marking);
            fullNameText = root.findViewById(R.id.fullname);
        }
    }
}
