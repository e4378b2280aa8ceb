/*
 * Renders one option row under an account and keeps that option's selected flag. The box is usable
 * only while the parent group is enabled; ActionViewHolder's rebind of the parent refreshes that
 * state. Each click stores the box's state on the item and reports the group's new selected count.
 */
package app.migration2.holder;

import android.view.View;
import android.widget.CheckBox;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.lorvavo.alrara.R;

import app.migration2.MigrationAdapter;
import app.settings.OptionGroup;
import app.settings.SettingsItem;

/**
 * One kind of data of an account in the migration's content selection (R.layout.migration_option_vh):
 * a box labelled with the item, usable while its account is taken.
 */
public class OptionViewHolder extends ChildViewHolder<SettingsItem> {
    private final CheckBox selectBox;

    public OptionViewHolder(View itemView) {
        super(itemView);
        selectBox = itemView.findViewById(R.id.selectbox);
    }

    public void bind(final SettingsItem item, final OptionGroup group, final MigrationAdapter.CountListener listener) {
        selectBox.setText(item.getLabel());
        selectBox.setChecked(item.isSelected());
        selectBox.setEnabled(group.isEnabled());
        selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(selectBox.isChecked());
                // Counted over the whole group: unticking one of three selected options in an
                // enabled group reports 2.
                listener.onCountChanged(ActionViewHolder.selectedCount(group));
            }
        });
    }
}
