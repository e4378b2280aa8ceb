/*
 * Shows a course tray as a vertical list of group cards, each holding its own horizontal
 * RecyclerView of tray items driven by a new CourseTrayItemAdapter built at bind time. The item
 * listener and the ChildProfile are handed to every nested adapter, so a change through
 * setListener only reaches rows bound after it. The first non-empty group to be bound also
 * triggers a one-time tap-target guide, gated both by a shared-preference flag and by the
 * demoShown field.
 */
package app.wilma.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.dialog.AppUtils;
import app.model2.ChildProfile;
import coursetray.CourseTray;
import coursetray.TrayGroup;
import coursetray.TrayItem;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class CourseTrayAdapter extends RecyclerView.Adapter<CourseTrayAdapter.GroupViewHolder> {
    private CourseTray groups;
    private Context context;
    private CourseTrayItemAdapter.CourseSelectListener itemListener;
    private ChildProfile listener;
    /**
     * Set once the guide has been shown, so later binds by this same adapter skip it.
     */
    private boolean demoShown = false;

    public CourseTrayAdapter(Context context, CourseTray groups, CourseTrayItemAdapter.CourseSelectListener trayListener, ChildProfile listener) {
        this.context = context;
        this.groups = groups;
        this.itemListener = trayListener;
        this.listener = listener;
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView rootCard;
        TextView groupName;
        RecyclerView items;

        GroupViewHolder(View v) {
            super(v);
            rootCard = v.findViewById(R.id.rootCard);
            groupName = v.findViewById(R.id.trayGroupName);
            items = v.findViewById(R.id.trayItems);
        }
    }

    /**
     * Estimates perceived brightness from weights of 299, 587 and 114 per thousand, and the sum is
     * divided as an int, so the result is truncated. White gives 255 and black text; a grey of
     * 100,100,100 gives 100 and white text.
     */
    private int contrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 120 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        TrayGroup group = (TrayGroup) groups.getGroups().get(position);
        holder.groupName.setText(group.getName());
        // The text colour is picked against the card's current default background colour, not
        // against any colour of the group itself.
        int color = holder.rootCard.getCardBackgroundColor().getDefaultColor();
        holder.groupName.setTextColor(contrastColor(color));
        CourseTrayItemAdapter adapter = new CourseTrayItemAdapter(context, group.getItems(), itemListener, listener);
        holder.items.setAdapter(adapter);
        holder.items.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Scrolls to each selected item in turn, so when several are selected the last one found
        // decides where the row ends up.
        for (TrayItem item : group.getItems()) {
            if (item.isSelected()) {
                int pos = group.getItems().indexOf(item);
                holder.items.scrollToPosition(pos);
            }
        }
        SharedPreferences guidanceStorage = context.getSharedPreferences(AppUtils.guidanceCacheName, Context.MODE_PRIVATE);
        // Show the course selector guide only once
        if (!guidanceStorage.getBoolean("coursetray_item_demo_guide", false) && !group.getItems().isEmpty() && !demoShown) {
            // The flag is stored before the prompt is shown, so later binds and later sessions
            // skip the guide.
            guidanceStorage.edit().putBoolean("coursetray_item_demo_guide", true).apply();
            demoShown = true;
            // Needs the adapter's context to be an Activity; any other Context fails this cast.
            new MaterialTapTargetPrompt.Builder((Activity) context)
                    .setTarget(holder.itemView)
                    .setPrimaryText(context.getString(R.string.course_selector_demo))
                    .setSecondaryText(context.getString(R.string.course_selector_demo_msg))
                    .setPromptFocal(new RectanglePromptFocal())
                    .show();
        }
    }

    @Override
    public CourseTrayAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_course_tray_group, parent, false);
        return new GroupViewHolder(view);
    }

    public void setListener(ChildProfile callback) {
        listener = callback;
    }

    /**
     * Only swaps the data; call refresh afterwards so the rows are rebound against the new tray.
     */
    public void setGroups(CourseTray groups) {
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        return groups.getGroups().size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
