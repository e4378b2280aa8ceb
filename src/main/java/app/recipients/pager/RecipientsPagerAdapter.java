/*
 * Feeds a ViewPager2 with one fragment per recipient group. Groups are appended by addGroup and
 * shown after refresh. The selection set by setRecipients is copied into each fragment when it is
 * created, and showTab pushes a fresh copy to a tab that is already open, so no fragment shares
 * the adapter's list.
 */
package app.recipients.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model2.ClassRecipient;
import app.model2.Recipient;
import app.model2.RecipientGroup;
import app.recipients.GroupRecipientsFragment;
import app.recipients.PersonRecipientsFragment;
import app.recipients.RecipientsFragment;

/**
 * One tab per recipient group of the recipient picker. A group of classes gets a
 * PersonRecipientsFragment (classes with their students), any other group a
 * GroupRecipientsFragment. Every tab starts from the current selection, and showTab hands a
 * changed selection to a tab that is already open.
 */
public class RecipientsPagerAdapter extends FragmentStateAdapter {
    private final FragmentActivity activity;
    /**
     * Tab order is insertion order; positions index this list directly.
     */
    private final List<RecipientGroup> groups = new ArrayList<>();
    private List<Recipient> recipients = new ArrayList<>();

    public RecipientsPagerAdapter(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The current selection; tabs created from now on start from it.
     */
    public void setRecipients(List<Recipient> recipients) {
        // The reference is kept; copies are made only when the list is handed to fragments.
        this.recipients = recipients;
    }

    /**
     * Adds a tab; refresh shows the added tabs.
     */
    public void addGroup(RecipientGroup group) {
        groups.add(group);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public String getTabTitle(int position) {
        return groups.get(position).getGroupName();
    }

    /**
     * Gives the tab's fragment, when ViewPager2 has created it, the current selection.
     * FragmentStateAdapter tags its fragments "f" + item id.
     */
    public void showTab(int position) {
        // The default item id is the position, so tab 2 is looked up as "f2".
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
        // A tab not yet created, or not added, is skipped; it gets the selection from
        // createFragment when it is made.
        if (fragment instanceof RecipientsFragment && fragment.isAdded()) {
            ((RecipientsFragment) fragment).onRecipientsSelected(new ArrayList<>(recipients));
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        RecipientGroup group = groups.get(position);
        if ("r_class".equals(group.getGroupType())) {
            List<ClassRecipient> classes = new ArrayList<>();
            for (Recipient recipient : group.getRecipients()) {
                // Only ClassRecipient entries are kept: a class group with two classes and one
                // other recipient yields two classes.
                if (recipient instanceof ClassRecipient) {
                    classes.add((ClassRecipient) recipient);
                }
            }
            return PersonRecipientsFragment.newInstance(classes, new ArrayList<>(recipients));
        }
        return GroupRecipientsFragment.newInstance(group, new ArrayList<>(recipients));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
