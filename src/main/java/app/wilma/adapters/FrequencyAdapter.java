/*
 * Shows each named value with its count and its share of the sum of all items as a whole-number
 * percentage. The sum is recomputed over the full list on every bind, so each row's percentage
 * follows the list's current contents.
 */
package app.wilma.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import tabs.NamedValue;

public class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.FrequencyHolder> {
    private List<NamedValue> items;
    private boolean loaded = false;

    public FrequencyAdapter(List<NamedValue> items) {
        this.items = items;
    }

    @Override
    public FrequencyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_item, parent, false);
        return new FrequencyHolder(v);
    }

    @Override
    public void onBindViewHolder(FrequencyHolder holder, int position) {
        NamedValue mark = items.get(position);
        holder.gradeText.setText(mark.getName());
        holder.countText.setText(String.valueOf(mark.getValue()));

        // With values 3 and 1 the total is 4, and the first row shows 3/4*100 = 75. If every value
        // is zero, 0/0 gives NaN and Math.round turns it into 0.
        double total = 0;

        for (NamedValue item : items) {
            total += item.getValue();
        }

        new StringBuilder().append("TOTAL: ").append(total);

        double totalDivided = ((double) mark.getValue() / total) * 100;
        long totalDividedRounded = Math.round(totalDivided);

        new StringBuilder().append("TOTAL_DIVID: ").append(totalDivided);
        new StringBuilder().append("TOTAL_DIVID_r: ").append(totalDividedRounded);

        // The rounded number and a percent sign are passed as two arguments to the percentage
        // string resource.
        holder.relativeText.setText(holder.itemView.getContext().getString(R.string.percentage, String.valueOf(totalDividedRounded), "%"));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class FrequencyHolder extends RecyclerView.ViewHolder {
        TextView gradeText;
        TextView countText;
        TextView relativeText;

        FrequencyHolder(View itemView) {
            super(itemView);
            gradeText = (TextView) itemView.findViewById(R.id.grade);
            countText = (TextView) itemView.findViewById(R.id.count);
            relativeText = (TextView) itemView.findViewById(R.id.relative);
        }
    }
}
