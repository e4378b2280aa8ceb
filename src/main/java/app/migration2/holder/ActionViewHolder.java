/*
 * Renders one account row in the migration's expandable selection list and keeps that account's
 * inclusion in its OptionGroup. bind fills the row from the account and avatar repositories and
 * wires the box. A click flips the group's enabled flag, has the adapter rebind the parent so its
 * option rows follow, and reports the new count of selected options through the CountListener.
 * selectedCount is shared with OptionViewHolder, so both kinds of row report the count the same
 * way.
 */
package app.migration2.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.lorvavo.alrara.R;

import account.AccountRepository;
import account2.SchoolAccount;
import app.migration2.MigrationAdapter;
import app.model2.LoginResponse;
import app.settings.OptionGroup;
import app.settings.SettingsItem;
import avatar.AvatarRepository;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The row of one account in the migration's content selection (R.layout.migration_action): the
 * account's picture, name and school, and a box that takes the whole account in or out. Its
 * options are the rows under it.
 */
public class ActionViewHolder extends ParentViewHolder<OptionGroup, SettingsItem> {
    private final CircleImageView avatarView;
    private final TextView nameView;
    private final TextView schoolView;
    private final CheckBox selectBox;

    public ActionViewHolder(View itemView) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.roleProfileImage);
        nameView = itemView.findViewById(R.id.roleName);
        schoolView = itemView.findViewById(R.id.roleSchool);
        selectBox = itemView.findViewById(R.id.selectbox);
    }

    /**
     * The options of the group that go along: none when the account is left out.
     */
    static int selectedCount(OptionGroup group) {
        // Example: an enabled group with three options, two of them selected, gives 2; the same
        // group disabled gives 0, whatever its options hold.
        int count = 0;
        if (group.isEnabled()) {
            for (SettingsItem item : group.getChildList()) {
                if (item.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void bind(final OptionGroup group, AccountRepository accountRepository, AvatarRepository avatarRepository, final MigrationAdapter adapter, final MigrationAdapter.CountListener listener) {
        SchoolAccount account = group.getSource();
        nameView.setText(accountRepository.getUserValue(account, 0));
        String school = accountRepository.getUserValue(account, 8);
        schoolView.setText(school);
        // A null or empty school hides the line rather than leaving a blank gap.
        schoolView.setVisibility(school == null || school.isEmpty() ? View.GONE : View.VISIBLE);

        // A picture the user chose wins over the one the school service sent.
        Bitmap photo = avatarRepository.hasAvatar(account) ? avatarRepository.getAvatar(account) : LoginResponse.decodePhoto(accountRepository.getUserValue(account, 7));
        if (photo != null) {
            avatarView.setImageBitmap(photo);
        } else {
            // When neither source gives a bitmap, the generic account icon is shown.
            avatarView.setImageResource(R.drawable.ic_account_icon);
        }

        selectBox.setChecked(group.isEnabled());
        // A click listener, not a change listener, so setting the state above reports nothing.
        selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on each bind, so a recycled row always updates the
                // group it now shows, taking the box's state after the toggle.
                group.setEnabled(selectBox.isChecked());
                // The option rows are enabled only while their account is taken.
                adapter.notifyParentChanged(adapter.getParentList().indexOf(group));
                // Reported after the flag changes, so unticking the account reports 0.
                listener.onCountChanged(selectedCount(group));
            }
        });
    }
}
