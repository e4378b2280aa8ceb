/*
 * Shows recipient groups as expandable parents with their recipients as children, and keeps the
 * list of chosen recipients in step with the check boxes. Parent and child holders each get a
 * listener whose callbacks all lead into the same helpers, which add or remove single recipients
 * or whole groups. A child's checked state is worked out at bind time from the shared selection
 * list, matched by id, so that list, not the row, decides what is shown as chosen.
 */
package app.messages.list;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.List;

import app.model2.Recipient;
import app.model2.RecipientGroup;

public class RecipientAdapter extends com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter<RecipientGroup, Recipient, GroupViewHolder, RecipientViewHolder> {
    /**
     * A private copy of the groups, while the base class gets the caller's list itself through
     * super.
     */
    private List<RecipientGroup> recipients = new ArrayList<>();
    /**
     * The caller's list of already chosen recipients, kept by reference and edited in place, so
     * the caller sees every add and remove.
     */
    private List<Recipient> selectedRecipients;
    private SelectionListener listener = null;
    private RecyclerView recyclerView;

    public interface SelectionListener {
        void onRecipientSelected(int groupPosition, int index, Recipient recipient);

        void onRecipientDeselected(int groupPosition, int viewPosition, Recipient recipient);

        void onRecipientRefreshed(int groupPosition, int viewPosition, Recipient recipient);

        void onRecipientReset(int groupPosition, int viewPosition, Recipient recipient);

        void onGroupAdded(int groupPosition, RecipientGroup recipientGroup);

        void onGroupRemoved(int groupPosition, RecipientGroup recipientGroup);
    }

    /**
     * Returns the live selection list, not a snapshot.
     */
    public List<Recipient> getSelectedRecipients() {
        return selectedRecipients;
    }

    public RecipientAdapter(List<RecipientGroup> recipients, List<Recipient> alreadySelectedRecipients, SelectionListener listener, RecyclerView recyclerView) {
        super(recipients);
        this.recipients.addAll(recipients);
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.selectedRecipients = alreadySelectedRecipients;
    }

    @Override
    public RecipientViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new RecipientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listrecipient, parent, false));
    }

    @Override
    public GroupViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recipientgroup, parent, false));
    }

    @Override
    public void onBindChildViewHolder(final RecipientViewHolder holder, final int groupPosition, final int childPosition, final Recipient item) {
        // A fresh listener is made per bind; only select, deselect and group add or remove change
        // the selection, while refresh and reset do nothing. The last argument is whether this
        // recipient's id is already chosen, which sets the box's initial state.
        holder.bind(groupPosition, childPosition, item, new SelectionListener() {
            @Override
            public void onRecipientSelected(int groupPosition, int index, Recipient recipient) {
                addRecipient(recipient);
            }

            @Override
            public void onRecipientDeselected(int groupPosition, int viewPosition, Recipient recipient) {
                removeRecipient(recipient);
            }

            @Override
            public void onRecipientRefreshed(int groupPosition, int viewPosition, Recipient recipient) {

            }

            @Override
            public void onRecipientReset(int groupPosition, int viewPosition, Recipient recipient) {

            }

            @Override
            public void onGroupAdded(int groupPosition, RecipientGroup recipientGroup) {
                addGroupMembers(recipientGroup);
            }

            @Override
            public void onGroupRemoved(int groupPosition, RecipientGroup recipientGroup) {
                removeGroupMembers(recipientGroup);
            }
        }, containsRecipient(item));
    }

    /**
     * Adds each group member whose id is not yet chosen, so overlapping groups add no duplicates:
     * with {A} chosen and a group {A, B}, only B is added.
     */
    private void addGroupMembers(RecipientGroup recipientGroup) {
        for (Recipient recipient : recipientGroup.getRecipients()) {
            if (!containsRecipient(recipient)) {
                selectedRecipients.add(recipient);
            }
        }
    }

    /**
     * Skipping a known id makes repeat select calls harmless, such as the one fired when a rebound
     * box is set to checked.
     */
    private void addRecipient(Recipient recipient) {
        if (!containsRecipient(recipient)) {
            selectedRecipients.add(recipient);
        }
    }

    /**
     * The id check guards the call, but the removal itself goes through List.remove(Object), which
     * matches by the element's equals and drops only the first match.
     */
    private void removeRecipient(Recipient recipient) {
        if (containsRecipient(recipient)) {
            selectedRecipients.remove(recipient);
        }
    }

    /**
     * Removes every member of the group from the selection, including members that were also
     * chosen on their own or through another group.
     */
    private void removeGroupMembers(RecipientGroup recipientGroup) {
        for (Recipient recipient : recipientGroup.getRecipients()) {
            if (containsRecipient(recipient)) {
                selectedRecipients.remove(recipient);
            }
        }
    }

    // Recipients are matched by id, not by instance.
    private boolean containsRecipient(Recipient recipient) {
        // Walks every entry without stopping early; an empty selection gives false.
        boolean value = false;
        for (Recipient recipient1 : selectedRecipients) {
            if (recipient1.getId().equals(recipient.getId())) {
                value = true;
            }
        }
        return value;
    }

    @Override
    public void onBindParentViewHolder(GroupViewHolder holder, final int groupPosition, RecipientGroup group) {
        // The parent holder also gets this adapter and the RecyclerView, and its select and group
        // callbacks reach the same helpers as the child rows.
        holder.bind(groupPosition, group, new SelectionListener() {
            @Override
            public void onRecipientSelected(int groupPosition, int viewPosition, Recipient recipient) {
                addRecipient(recipient);
            }

            @Override
            public void onRecipientDeselected(int groupPosition, int viewPosition, Recipient recipient) {
                removeRecipient(recipient);
            }

            @Override
            public void onRecipientRefreshed(int groupPosition, int viewPosition, Recipient recipient) {

            }

            @Override
            public void onRecipientReset(int groupPosition, int viewPosition, Recipient recipient) {

            }

            @Override
            public void onGroupAdded(int groupPosition, RecipientGroup recipientGroup) {
                addGroupMembers(recipientGroup);
            }

            @Override
            public void onGroupRemoved(int groupPosition, RecipientGroup recipientGroup) {
                removeGroupMembers(recipientGroup);
            }
        }, RecipientAdapter.this, recyclerView);
    }

}
