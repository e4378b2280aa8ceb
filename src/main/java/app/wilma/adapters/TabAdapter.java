/*
 * Lists TabType entries as rows with a title, icon and switch for choosing which tabs are enabled.
 * Each bind restores the switch state without triggering callbacks and disables the switch for
 * tabs that are not controllable. In dark mode it also tints the icon white. Toggling writes the
 * new state into the shared tabs list, then calls OnTabChangedListener.onTabChanged.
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

import app.chat.ThemeUtils;
import tabs.TabType;
import com.lorvavo.alrara.R;
import com.google.gson.Gson;

import java.util.List;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private final Context context;
    private final List<TabType> tabs;
    private final OnTabChangedListener listener;

    public TabAdapter(Context context, List<TabType> tabs, OnTabChangedListener listener) {
        this.context = context;
        this.tabs = tabs;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, final int position) {
        TabType tabToBind = tabs.get(position);
        holder.tabName.setText(TabType.getTitle(holder.itemView.getContext(), tabToBind.getType()));
        holder.tabIcon.setImageResource(tabToBind.getIcon());
        // Detaching the listener first keeps setChecked from running a listener left on a recycled
        // holder for its old item.
        holder.enableSwitch.setOnCheckedChangeListener(null);
        holder.enableSwitch.setChecked(tabToBind.isEnabled());
        Gson js = new Gson();
        js.toJson(tabToBind);

        // Tabs that are not controllable still show their state, but the user cannot toggle their
        // switch.
        holder.enableSwitch.setEnabled(tabToBind.isControllable());

        if (ThemeUtils.isDarkMode(context)) {
            ThemeUtils.tintImageWhite(holder.tabIcon);
        }

        holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Changes the TabType in place and sets it back at the bind-time position, so the
                // caller's list already holds the new state when onTabChanged runs.
                tabToBind.setEnabled(isChecked);
                tabs.set(position, tabToBind);
                listener.onTabChanged();
            }
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homepageorderitem, parent, false);
        return new TabViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public interface OnTabChangedListener {
        void onTabChanged();
    }

    public class TabViewHolder extends RecyclerView.ViewHolder {
        TextView tabName;
        ImageView tabIcon;
        SwitchCompat enableSwitch;

        TabViewHolder(View view) {
            super(view);
            tabName = view.findViewById(R.id.tabName);
            tabIcon = view.findViewById(R.id.tabIcon);
            enableSwitch = view.findViewById(R.id.enableSwitch);
        }
    }
}
