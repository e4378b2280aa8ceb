/*
 * Draws a recipient group row with its name and a checkbox that is checked only when every
 * recipient in the group is selected; a GroupCheckedListener attached after the state is set
 * handles user changes.
 */
package app.messages.list;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;

import app.model2.Recipient;
import app.model2.RecipientGroup;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class GroupViewHolder extends ParentViewHolder {

    private TextView groupNameView;
    private CheckBox selectBox;


    public GroupViewHolder(View itemView) {
        super(itemView);

        groupNameView = itemView.findViewById(R.id.groupName);
        selectBox = itemView.findViewById(R.id.selectbox);

    }

    public void bind(final int position,
                     final RecipientGroup group,
                     final RecipientAdapter.SelectionListener listener,
                     final RecipientAdapter adapter,
                     final RecyclerView recyclerView) {
        groupNameView.setText(group.getGroupName());

        // Detached until after setChecked below, so a change of checked state during bind does not
        // run a listener.
        selectBox.setOnCheckedChangeListener(null);


        boolean isFullGroupSelected = false;
        int selectedRecipientCount = 0;

        for(Recipient r : group.getRecipients()){
            if(r.isSelected()){
                selectedRecipientCount++;
            }
        }
        // Example: 3 of 4 selected leaves the box unchecked; an empty group counts 0 of 0 and
        // shows checked.
        isFullGroupSelected = selectedRecipientCount == group.getRecipients().size();
        selectBox.setChecked(isFullGroupSelected);
        // A new listener is built on each bind so it carries this row's current position and
        // group.
        selectBox.setOnCheckedChangeListener(new GroupCheckedListener(this, group, recyclerView, adapter, position, listener));

        // The arrow image is looked up on every bind and tinted white only in dark mode.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            ImageView arrowIcon = itemView.findViewById(R.id.imageView10);
            ThemeUtils.tintImageWhite(arrowIcon);
        }

    }
}
