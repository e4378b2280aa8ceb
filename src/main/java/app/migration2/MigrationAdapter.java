/*
 * Drives an expandable migration list in which option groups are the parents and settings items
 * their children, each kind bound through its own view holder. Both holder kinds get a callback
 * that turns the holder's count into a total. That total is passed to the listener given at
 * construction, so the host sees one combined figure whichever row changed.
 */
package app.migration2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import account.AccountRepository;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import avatar.AvatarRepository;
import app.migration2.holder.ActionViewHolder;
import app.migration2.holder.OptionViewHolder;
import app.settings.OptionGroup;
import app.settings.SettingsItem;

import com.lorvavo.alrara.R;

import java.util.List;

public class MigrationAdapter extends ExpandableRecyclerAdapter<OptionGroup, SettingsItem, ActionViewHolder, OptionViewHolder> {

    private final AvatarRepository avatarRepository;

    private final AccountRepository accountRepository;

    private final CountListener countListener;

    public MigrationAdapter(Context context, List<OptionGroup> items, CountListener countListener) {
        super(items);
        // Created once per adapter and shared by every parent holder that is bound.
        avatarRepository = new AvatarRepository(context);
        accountRepository = AccountRepository.getInstance(context);
        this.countListener = countListener;
    }

    @Override
    public OptionViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {

        // Inflated with no parent, so the root layout parameters from the layout file are not
        // applied.
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.migration_option_vh, null));
    }

    @Override
    public ActionViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {

        return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.migration_action, null));
    }

    @Override
    public void onBindChildViewHolder(OptionViewHolder holder, int groupPosition, int itemPosition, SettingsItem item) {
        // Adds one for each enabled group to the holder's value; for example, a value of 2 with
        // two of three groups enabled reports 4.
        holder.bind(item, getParentList().get(groupPosition), new CountListener() {
            @Override
            public void onCountChanged(int val) {
                int count = val;
                for (OptionGroup group : getParentList()) {
                    if (!group.isEnabled()) {
                        continue;
                    }
                    if (group.isEnabled()) {
                        count += 1;
                    }
                }
                countListener.onCountChanged(count);
            }
        });
    }

    @Override
    public void onBindParentViewHolder(ActionViewHolder holder, int position, OptionGroup item) {
        // Parent holders also get the adapter itself and the two repositories, and report through
        // the same total as the children.
        holder.bind(item, accountRepository, avatarRepository, this, new CountListener() {
            @Override
            public void onCountChanged(int val) {
                int count = val;
                for (OptionGroup group : getParentList()) {
                    if (!group.isEnabled()) {
                        continue;
                    }
                    if (group.isEnabled()) {
                        count += 1;
                    }
                }
                countListener.onCountChanged(count);
            }
        });
    }

    /**
     * Receives the combined count after any holder change.
     */
    public interface CountListener {
        void onCountChanged(int val);
    }
}
