/*
 * Shows a list of SchoolInfo entries in a RecyclerView, one row per item with its name and an
 * icon. The row whose uuid equals the selected id gets a fixed selected icon, and every other row
 * loads its logo through Picasso. Tapping a row passes its SchoolInfo to the listener. Changing
 * the selection takes setSelectedId followed by refresh() to redraw.
 */
package app.provider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import app.auth.SchoolInfo;

public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {

    private final OnProviderClickListener listener;
    private final List<SchoolInfo> items;
    /**
     * Compared with each item's uuid during binding; it must be set before the first bind, because
     * equals is called on it.
     */
    private String selectedId;

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public interface OnProviderClickListener {
        void onProviderClick(SchoolInfo schoolInfo);
    }

    public ProviderAdapter(OnProviderClickListener listener, List<SchoolInfo> items) {
        this.listener = listener;
        // The list is kept by reference, so changes made to it appear after refresh().
        this.items = items;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ceepos_provider, parent, false);
        return new ProviderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        SchoolInfo item = items.get(position);

        holder.nameView.setText(item.getName());
        if (selectedId.equals(item.getUuid())) {
            // Cancels any logo load still pending for this recycled view, so it cannot later
            // overwrite the selected icon.
            Picasso.get().cancelRequest(holder.iconView);
            holder.iconView.setImageResource(R.drawable.ic_account_selected);
        } else {
            // Recycled rows come back through this method, so each bind either loads a logo or
            // replaces the icon.
            Picasso.get()
                    .load(item.getLogo())
                    .into(holder.iconView);
        }
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));
    }

    private void onItemClick(SchoolInfo item, View v) {
        listener.onProviderClick(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        ProviderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.providerIcon);
        }
    }

}
