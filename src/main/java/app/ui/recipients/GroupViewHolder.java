/*
 * Shows one class recipient as an expandable header row. bind fills the title and box states and
 * wires the boxes, so each click reports the box's new state, with the row position and recipient,
 * to a GroupActionListener. The collapsed row shows one select box. Expanding hides it and shows
 * the separate students and parents boxes, and setExpanded keeps this in step when the expansion
 * changes after binding.
 */
package app.ui.recipients;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.model2.ClassRecipient;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

/**
 * Header row for a class recipient. It shows either one select box or separate students and
 * parents boxes, depending on isExpanded().
 */
public class GroupViewHolder extends ParentViewHolder {

    private TextView groupNameView;
    private CheckBox selectBox;
    private CheckBox studentsBox;
    private CheckBox parentsBox;
    private View classActions;
    private View classDivider;

    public GroupViewHolder(View itemView) {
        super(itemView);

        groupNameView = itemView.findViewById(R.id.groupName);
        selectBox = itemView.findViewById(R.id.selectbox);

        studentsBox = itemView.findViewById(R.id.students);
        parentsBox = itemView.findViewById(R.id.parents);

        classActions = itemView.findViewById(R.id.class_actions);
        classDivider = itemView.findViewById(R.id.class_divider);
    }

    /**
     * Reads the box after the click has toggled it, so the listener gets the new state.
     */
    private void onStudentsClick(GroupActionListener listener, int parentPosition, ClassRecipient recipient, View view) {
        listener.onStudentsChanged(parentPosition, recipient, studentsBox.isChecked());
    }

    private void onParentsClick(GroupActionListener listener, int parentPosition, ClassRecipient recipient, View view) {
        listener.onParentsChanged(parentPosition, recipient, parentsBox.isChecked());
    }

    private void onGroupClick(GroupActionListener listener, int parentPosition, ClassRecipient recipient, View view) {
        listener.onGroupChanged(parentPosition, recipient, selectBox.isChecked());
    }

    @Override
    public void setExpanded(boolean visible) {
        // The base call runs first, then the same box and actions visibility switch used in bind
        // is applied again from isExpanded().
        super.setExpanded(visible);
        boolean isActionsVisible = isExpanded();
        selectBox.setVisibility(isActionsVisible ? View.GONE : View.VISIBLE);
        classActions.setVisibility(isActionsVisible ? View.VISIBLE : View.GONE);
    }

    public void bind(int parentPosition,
                     ClassRecipient recipient,
                     boolean studentsSelected,
                     boolean parentsSelected,
                     boolean studentsEnabled,
                     boolean parentsEnabled,
                     GroupActionListener listener) {
        groupNameView.setText(recipient.getClassTitle());

        {
            boolean isActionsVisible = isExpanded();

            selectBox.setVisibility(isActionsVisible ? View.GONE : View.VISIBLE);
            // The combined box is checked only when both parts are, e.g. students selected but
            // parents not leaves it unchecked.
            selectBox.setChecked(studentsSelected && parentsSelected);

            classActions.setVisibility(isActionsVisible ? View.VISIBLE : View.GONE);
            // The first group, at position 0, has no divider above it; every later one does.
            classDivider.setVisibility(parentPosition == 0 ? View.GONE : View.VISIBLE);

            studentsBox.setEnabled(studentsEnabled);
            parentsBox.setEnabled(parentsEnabled);

            studentsBox.setChecked(studentsSelected);
            parentsBox.setChecked(parentsSelected);

            // Listeners are replaced on each bind, so a reused holder reports the position and
            // recipient it now shows.
            studentsBox.setOnClickListener(v -> onStudentsClick(listener, parentPosition, recipient, v));
            parentsBox.setOnClickListener(v -> onParentsClick(listener, parentPosition, recipient, v));
            selectBox.setOnClickListener(v -> onGroupClick(listener, parentPosition, recipient, v));
        }
    }

    /**
     * Receives box clicks from the header row; each method gets the group position, its recipient
     * and the box's checked state after the click.
     */
    public interface GroupActionListener {
        void onStudentsChanged(int parentPosition, ClassRecipient recipient, boolean isChecked);
        void onGroupChanged(int parentPosition, ClassRecipient recipient, boolean isChecked);
        void onParentsChanged(int parentPosition, ClassRecipient recipient, boolean isChecked);
    }
}
