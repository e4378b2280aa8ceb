/*
 * Shows a list of StatisticsTab options, each as a titled row with a switch. Switch changes are
 * written straight into the options list before the OnOptionChangedListener is notified. The
 * constructor stores the caller's list reference as it is, so the caller sees the new enabled
 * state by the time onOptionChanged runs.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import tabs.StatisticsTab;
import com.lorvavo.alrara.R;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

    private final Context context;
    private final List<StatisticsTab> options;
    private final OnOptionChangedListener listener;

    public OptionAdapter(Context context, List<StatisticsTab> options, OnOptionChangedListener listener) {
        this.context = context;
        this.options = options;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, final int position) {
        StatisticsTab optionToBind = options.get(position);
        holder.optionName.setText(StatisticsTab.getTitle(holder.itemView.getContext(), optionToBind.getType()));
        // The row layout has an icon slot that this adapter does not use, so it is hidden on every
        // bind.
        holder.optionIcon.setVisibility(View.GONE);
        // Clearing the listener before setChecked keeps a recycled holder's earlier listener from
        // firing for its old item while the switch state is restored.
        holder.optionSwitch.setOnCheckedChangeListener(null);
        holder.optionSwitch.setChecked(optionToBind.isEnabled());

        holder.optionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Updates the bound option, stores it back at the bind-time position, and only
                // then notifies the listener, so the list is current when the callback reads it.
                optionToBind.setEnabled(isChecked);
                options.set(position, optionToBind);
                listener.onOptionChanged();
            }
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homepageorderitem, parent, false);
        return new OptionViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return options.size();
    }

    public interface OnOptionChangedListener {
        void onOptionChanged();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView optionName;
        ImageView optionIcon;
        SwitchCompat optionSwitch;

        OptionViewHolder(View view) {
            super(view);
            optionName = view.findViewById(R.id.tabName);
            optionIcon = view.findViewById(R.id.tabIcon);
            optionSwitch = view.findViewById(R.id.enableSwitch);
        }
    }
}
