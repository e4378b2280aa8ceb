/*
 * Lists DateRange terms, each row showing the term name and its start and end dates, and reports
 * row taps to an OnTermClickListener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.model2.DateRange;

public class TermAdapter extends RecyclerView.Adapter<TermAdapter.TermViewHolder> {
    private final List<DateRange> terms;
    private final Context context;
    private final OnTermClickListener listener;

    public TermAdapter(Context context, List<DateRange> terms, OnTermClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.terms = terms;

    }

    @Override
    public void onBindViewHolder(TermViewHolder holder, int position) {
        DateRange term = terms.get(position);
        holder.termName.setText(term.getName());

        // Both dates use day.month.year in the device locale and fill the two arguments of the
        // duration string. If either date is null, the whole range falls back to the not-available
        // string instead of showing only one end.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        if (term.getStartDate() != null && term.getEndDate() != null)
            holder.termLength.setText(context.getString(R.string.wilma_duration, sdf.format(term.getStartDate()), sdf.format(term.getEndDate())));
        else
            holder.termLength.setText(context.getString(R.string.duration_not_available));

        // Captures the position and the term as they were at bind time.
        holder.itemView.setOnClickListener(v -> listener.onTermClick(position, term));

    }

    public interface OnTermClickListener {
        void onTermClick(int position, DateRange date);
    }

    @Override
    public TermViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.term, parent, false);
        return new TermViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.terms.size();
    }

    /**
     * Holds the two text views from the term layout, looked up once per inflated row.
     */
    public class TermViewHolder extends RecyclerView.ViewHolder {
        TextView termName;
        TextView termLength;

        TermViewHolder(View itemView) {
            super(itemView);
            termName = itemView.findViewById(R.id.termName);
            termLength = itemView.findViewById(R.id.termLength);
        }
    }
}
