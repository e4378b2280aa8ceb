/*
 * Binds one recipient row in the expandable recipient list: its name, a role label taken from the
 * recipient type, encryption and class-director icons, a select box and, for students whose
 * parents may be messaged, a guardian toggle. A change of either box first updates the selected
 * flag on the recipient or its guardian. It then calls the adapter's SelectionListener with the
 * row's group and child positions. In dark mode the name turns white and the crown is tinted
 * white.
 */
package app.ui.recipients;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.messages.list.RecipientAdapter;
import app.model2.Guardian;
import app.model2.Recipient;
import app.model2.StudentRecipient;

import com.google.gson.Gson;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

public class RecipientViewHolder extends ChildViewHolder {

    private final TextView nameView;
    private final TextView codeView;
    private final CheckBox selectBox;
    private final ToggleButton guardianToggle;
    private final ImageView encryptionIcon;
    private final ImageView crownIcon;

    public RecipientViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.recipientName);
        codeView = itemView.findViewById(R.id.recipientCode);
        selectBox = itemView.findViewById(R.id.selectbox);
        guardianToggle = itemView.findViewById(R.id.selectbox_guardian);
        encryptionIcon = itemView.findViewById(R.id.encryptionStatus);
        crownIcon = itemView.findViewById(R.id.crown);
    }

    public void bind(int groupPosition, int childPosition, Recipient recipient, RecipientAdapter.SelectionListener listener, boolean studentSelected, boolean guardianSelected) {
        // The recipient is tagged on the row, the select box and the guardian toggle so code
        // holding only the view can reach it.
        itemView.setTag(recipient);
        selectBox.setTag(recipient);

        guardianToggle.setTag(recipient);

        encryptionIcon.setVisibility(View.VISIBLE);

        {
            new StringBuilder().append("RECIPIENT: ").append(new Gson().toJson(recipient));
            nameView.setText(recipient.getName());

            if (recipient.getType() != null) {
                selectBox.setText("");
                // Type strings pick the label: r_teacher uses personTypes entry 0, r_student entry
                // 1 and r_guardian entry 3, while personnel and class recipients use their own
                // strings; other types leave the label text as it was.
                if (recipient.getType().equals("r_teacher")) {
                    codeView.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[0]);
                } else if (recipient.getType().equals("r_guardian")) {
                    codeView.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[3]);
                } else if (recipient.getType().equals("r_personnel")) {
                    codeView.setText(itemView.getContext().getString(R.string.wilma_personnel));
                } else if (recipient.getType().equals("r_student")) {
                    codeView.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[1]);

                } else if (recipient.getType().equals("r_class")) {
                    codeView.setText(itemView.getContext().getString(R.string.class_recipient));
                }
            }
            // Show class director view
            if (recipient.isClassControl()) {
                crownIcon.setVisibility(View.VISIBLE);
                // Overrides the type label chosen above, so a class director shows this text
                // whatever the type.
                codeView.setText(R.string.wilma_class_director);
            } else {
                crownIcon.setVisibility(View.GONE);
            }


            if (recipient.isEncryption()) {
                encryptionIcon.setImageResource(R.drawable.ic_lock_white_24dp);
            } else {
                encryptionIcon.setImageResource(R.drawable.ic_unlocked_white_18dp);
            }

            // Final so the anonymous toggle listener can capture it.
            final Guardian guardian;
            boolean parentAllowed = false;
            if (recipient instanceof StudentRecipient) {
                StudentRecipient student = (StudentRecipient) recipient;
                // A student with no name falls back to its caption.
                if (recipient.getName() == null || recipient.getName().isEmpty())
                    nameView.setText(student.getCaption(null));
                guardian = student.getGuardian();
                // The listener is attached before setChecked below, so setting a different state
                // while binding already runs it, changing the guardian's flag and calling the
                // listener.
                guardianToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        guardian.setSelected(isChecked);
                        new StringBuilder().append("Guardian Value set to ").append(guardian.isSelected());
                        if (isChecked) {
                            listener.onRecipientRefreshed(groupPosition, childPosition, guardian);
                            new StringBuilder().append("Selected Guardian item ").append(guardian.getName());

                        } else {
                            listener.onRecipientReset(groupPosition, childPosition, guardian);
                            new StringBuilder().append("Deselected Guardian item ").append(guardian.getName());
                        }
                    }
                });
                // Stays false for non-students, which keeps the guardian toggle hidden further
                // down.
                parentAllowed = student.isParentAllowed();
                guardianToggle.setChecked(guardianSelected);
                guardianToggle.setEnabled(student.isParentAllowed());
            }

            // The default color is set on each bind; dark mode and disabled recipients override it
            // below.
            nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.blackCalendarColor));

            if (ThemeUtils.isDarkMode(itemView.getContext())) {
                nameView.setTextColor(Color.WHITE);
                ThemeUtils.tintImageWhite(crownIcon);
            }

            // Visible only for an r_student type whose parents are allowed, e.g. a student with
            // isParentAllowed false gets no toggle.
            guardianToggle.setVisibility(recipient.getType() != null && recipient.getType().equals("r_student") && parentAllowed ? View.VISIBLE : View.GONE);
            // Disabled recipients have their listeners cleared here. Their box is disabled and the name is
            // shown in colorDanger.
            if (recipient.isEnabled()) {
                // Checking sets the recipient's own flag before the listener hears of it.
                selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        recipient.setSelected(isChecked);
                        new StringBuilder().append("Value set to ").append(recipient.isSelected());
                        if (isChecked) {
                            listener.onRecipientSelected(groupPosition, childPosition, recipient);
                            new StringBuilder().append("Selected item ").append(recipient.getName());

                        } else {
                            listener.onRecipientDeselected(groupPosition, childPosition, recipient);
                            new StringBuilder().append("Deselected item ").append(recipient.getName());
                        }
                    }
                });
                // Tapping anywhere on the row toggles the box, which runs the checkbox listener
                // above.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectBox.toggle();
                    }
                });
                selectBox.setEnabled(true);
                // The listener is already attached, so a change of state here also reaches
                // onRecipientSelected or onRecipientDeselected.
                selectBox.setChecked(studentSelected);
                new StringBuilder().append("Guardian box checked: ").append(selectBox.isChecked() && recipient.getType() != null && recipient.getType().equals("r_student"));
            } else {
                // Listeners are cleared before setChecked, so updating the box does not run a
                // listener left from an earlier bind of this holder.
                selectBox.setOnCheckedChangeListener(null);
                itemView.setOnClickListener(null);
                selectBox.setChecked(studentSelected);
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.colorDanger));
                selectBox.setEnabled(false);
            }
        }
    }
}
