/*
 * Lists a tray item's details as name and value rows. Values are rendered from HTML with tappable
 * links, and an empty value is replaced by an italic not-available text.
 */
package app.wilma.adapters;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import traydetail.TrayDetail;

import java.util.List;

public class TrayDetailAdapter extends RecyclerView.Adapter<TrayDetailAdapter.DetailViewHolder> {
    private List<TrayDetail> details;

    /**
     * Keeps the caller's list; after changing that list, call refresh so the rows are redrawn.
     */
    public TrayDetailAdapter(List<TrayDetail> details) {
        this.details = details;
    }

    public class DetailViewHolder extends RecyclerView.ViewHolder {
        TextView detailName;
        TextView detailValue;

        DetailViewHolder(View v) {
            super(v);
            detailName = v.findViewById(R.id.detailName);
            detailValue = v.findViewById(R.id.detailValue);
        }
    }

    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        TrayDetail detail = details.get(position);
        holder.detailName.setText(detail.getName());
        // Reset to normal on every bind, because a recycled holder may still carry the italic
        // style from an empty row.
        holder.detailValue.setTypeface(null, Typeface.NORMAL);
        // getValue must be non-null; only an empty value takes the fallback branch.
        if (!detail.getValue().isEmpty()) {
            Spanned spanned = Html.fromHtml(detail.getValue());
            holder.detailValue.setText(spanned);
        } else {
            holder.detailValue.setText(R.string.wilma_not_available);
            holder.detailValue.setTypeface(holder.detailValue.getTypeface(), Typeface.ITALIC);
        }
        // Lets the links in the rendered HTML be tapped.
        holder.detailValue.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tray_item_detail, parent, false);
        return new DetailViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
