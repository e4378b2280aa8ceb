/*
 * Binds one recipient row: fills the name and role label, shows crown and lock icons, and wires
 * the check box so that toggles update the recipient and notify the adapter's SelectionListener.
 * Class recipients are rewritten on bind, with their type set to "r_class" and enablement taken
 * from whether the class is allowed. Disabled rows still show the checked state passed in but
 * cannot be changed.
 */
package app.messages.list;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;

import app.model2.ClassRecipient;
import app.model2.Recipient;

public class RecipientViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder {
    private TextView recipientName;
    private TextView recipientCode;
    private CheckBox selectBox;
    private ImageView encryptionStatusIcon;
    private ImageView crownIcon;

    public RecipientViewHolder(View itemView) {
        super(itemView);
        recipientName = itemView.findViewById(R.id.recipientName);
        recipientCode = itemView.findViewById(R.id.recipientCode);
        selectBox = itemView.findViewById(R.id.selectbox);
        encryptionStatusIcon = itemView.findViewById(R.id.encryptionStatus);
        crownIcon = itemView.findViewById(R.id.crown);
    }

    /**
     * position and viewPosition are only passed through to the listener; isSelected comes from the
     * adapter and sets the initial check state.
     */
    public void bind(final int position, final int viewPosition, final Recipient recipient, final RecipientAdapter.SelectionListener listener, boolean isSelected) {
        // Both views carry the recipient as their tag, so code holding only a view can get back to
        // its recipient.
        itemView.setTag(recipient);
        selectBox.setTag(recipient);
        if (recipient instanceof ClassRecipient) {
            ClassRecipient classRecipient = (ClassRecipient) recipient;
            recipientName.setText(classRecipient.getClassTitle());
            // Changes the model object itself, so the type check below and any later reads see
            // "r_class".
            recipient.setType("r_class");
            recipient.setEnabled(classRecipient.isClassAllowed());
            encryptionStatusIcon.setVisibility(View.GONE);
        } else {
            encryptionStatusIcon.setVisibility(View.VISIBLE);
            recipientName.setText(recipient.getName());
        }

        // Maps the type to a role label from the personTypes array or a string resource; a null or
        // unmatched type leaves whatever text the recycled view had.
        if (recipient.getType() != null) {
            if (recipient.getType().equals("r_teacher")) {
                recipientCode.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[0]);
            } else if (recipient.getType().equals("r_guardian")) {
                recipientCode.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[3]);
            } else if (recipient.getType().equals("r_personnel")) {
                recipientCode.setText(itemView.getContext().getString(R.string.wilma_personnel));
            } else if (recipient.getType().equals("r_student")) {
                recipientCode.setText(itemView.getContext().getResources().getStringArray(R.array.personTypes)[1]);
            } else if (recipient.getType().equals("r_class")) {
                recipientCode.setText(itemView.getContext().getString(R.string.class_recipient));
            }
        }
        // Runs after the type mapping, so a class-control recipient's label replaces the role
        // label.
        if (recipient.isClassControl()) {
            crownIcon.setVisibility(View.VISIBLE);
            recipientCode.setText(R.string.wilma_class_director);
        } else {
            crownIcon.setVisibility(View.GONE);
        }

        if (recipient.isEncryption()) {
            encryptionStatusIcon.setImageResource(R.drawable.ic_lock_white_24dp);
        } else {
            encryptionStatusIcon.setImageResource(R.drawable.ic_unlocked_white_18dp);
        }

        if (recipient.isEnabled()) {
            // The listener is set before setChecked below, so the initial check fires it if the
            // recycled box changes state; the adapter's helpers skip ids already present or
            // absent, so this adds no duplicates.
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The recipient's own selected flag follows the box, alongside the adapter's
                    // selection list.
                    recipient.setSelected(b);
                    new StringBuilder().append("Value set to ").append(recipient.isSelected());
                    if (b) {
                        listener.onRecipientSelected(position, viewPosition, recipient);
                        new StringBuilder().append("Selected item ").append(recipient.getName());
                    } else {
                        listener.onRecipientDeselected(position, viewPosition, recipient);
                        new StringBuilder().append("Deselected item ").append(recipient.getName());
                    }

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row toggles the box and so goes through the same
                    // listener.
                    selectBox.toggle();
                }
            });
            selectBox.setEnabled(true);
            recipientName.setTextColor(itemView.getContext().getResources().getColor(R.color.blackCalendarColor));
            // Comes after the default color is set, so dark mode overrides it with white.
            if (ThemeUtils.isDarkMode(itemView.getContext())) {
                recipientName.setTextColor(Color.WHITE);
                ThemeUtils.tintImageWhite(crownIcon);
            }
            selectBox.setChecked(isSelected);

        } else {
            recipientName.setTextColor(itemView.getContext().getResources().getColor(R.color.colorDanger));
            // Clears the old listener before setChecked, so flipping a recycled box for this
            // disabled row cannot report a change for the recipient it showed before.
            selectBox.setOnCheckedChangeListener(null);
            itemView.setOnClickListener(null);
            selectBox.setChecked(isSelected);
            selectBox.setEnabled(false);
        }

    }
}
