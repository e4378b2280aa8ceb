/*
 * Drives an expandable list whose parents are classes and whose children are their members, with
 * all choices kept in one RecipientSelection that both row kinds share. Parent rows wrap the class
 * in a new ClassGuardianRecipient on every bind and look both up in the selection; child rows
 * check the recipient and, for students, the guardian. Each real change goes first to the
 * recipient listener with the row's positions and then to the selection-changed listener. A click
 * that finds the recipient already in the wanted state reports nothing, and parent actions always
 * redraw their class row afterwards.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.lorvavo.alrara.R;

import java.util.List;

import app.messages.list.RecipientAdapter;
import app.model2.ClassGuardianRecipient;
import app.model2.ClassRecipient;
import app.model2.Recipient;
import app.model2.RecipientGroup;
import app.model2.StudentRecipient;
import app.ui.recipients.GroupViewHolder;
import app.ui.recipients.RecipientViewHolder;

/**
 * Classes as expandable rows: a class row selects the whole class's students (the class
 * recipient), its guardians (a ClassGuardianRecipient) or both; expanded, it lists its supervisor
 * and students, each selectable with or without their guardian. Each change of the selection
 * goes to the recipient listener and the selection-changed listener.
 */
public class GroupListAdapter extends ExpandableRecyclerAdapter<ClassRecipient, Recipient, GroupViewHolder, RecipientViewHolder> {
    /**
     * Built from a copy of the list passed in, so the user's choices never change the caller's
     * list.
     */
    private final RecipientSelection selected;
    private final RecipientAdapter.SelectionListener recipientListener;
    /**
     * Used only by setSelectedRecipients, to post the redraw after the selection is replaced.
     */
    private final RecyclerView recyclerView;
    private final RecipientListAdapter.SelectionChangedListener listener;

    public GroupListAdapter(List<ClassRecipient> classes, List<Recipient> selected, RecipientAdapter.SelectionListener recipientListener, RecyclerView recyclerView, RecipientListAdapter.SelectionChangedListener listener) {
        super(classes);
        this.selected = new RecipientSelection(selected);
        this.recipientListener = recipientListener;
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    /**
     * The caller gets a copy, so later clicks do not alter the list it holds.
     */
    public List<Recipient> getSelectedRecipients() {
        return selected.copy();
    }

    /**
     * Replaces the whole selection at once; the rows redraw later on the RecyclerView's message
     * queue, not during this call.
     */
    public void setSelectedRecipients(List<Recipient> recipients) {
        selected.replace(recipients, recyclerView, this);
    }

    /**
     * Selects or deselects a whole class (its students, or with guardians its guardians) and tells
     * the recipient listener as its rows do. Returns whether the selection changed.
     */
    private boolean toggle(int position, Recipient recipient, boolean guardians, boolean on) {
        // Matching goes by string form. When nothing changes, for example when checking a class
        // that is already chosen, no listener is called and false is returned.
        if (!(on ? selected.add(recipient) : selected.remove(recipient))) return false;
        // Guardian toggles use the refreshed and reset callbacks, student toggles use selected and
        // deselected; both pass -1 as the child index because the whole class is meant.
        if (guardians) {
            if (on) recipientListener.onRecipientRefreshed(position, -1, recipient);
            else recipientListener.onRecipientReset(position, -1, recipient);
        } else {
            if (on) recipientListener.onRecipientSelected(position, -1, recipient);
            else recipientListener.onRecipientDeselected(position, -1, recipient);
        }
        return true;
    }

    private void changed() {
        listener.onSelectionChanged();
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateParentViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recipientgroup, parent, false));
    }

    @NonNull
    @Override
    public RecipientViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecipientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listrecipient, parent, false));
    }

    @Override
    public void onBindParentViewHolder(@NonNull GroupViewHolder holder, int parentPosition, @NonNull ClassRecipient recipient) {
        // Built anew on each bind. It matches a guardian entry added earlier only when their
        // toString values are equal, since the selection never compares objects.
        final ClassGuardianRecipient guardians = new ClassGuardianRecipient(recipient, holder.itemView.getContext());
        // The two checked states and the two enabled flags set the row's boxes. The listener below
        // is the only way this row changes the selection.
        holder.bind(parentPosition, recipient, selected.contains(recipient), selected.contains(guardians), recipient.isEnabled(), guardians.isEnabled(), new GroupViewHolder.GroupActionListener() {
            @Override
            public void onStudentsChanged(int position, ClassRecipient classRecipient, boolean isChecked) {
                if (toggle(position, classRecipient, false, isChecked)) {
                    changed();
                }
                // Redrawn even when toggle returned false, so the row's boxes are reset from the
                // selection whether or not anything changed.
                notifyParentChanged(position);
            }

            @Override
            public void onParentsChanged(int position, ClassRecipient classRecipient, boolean isChecked) {
                if (toggle(position, guardians, true, isChecked)) {
                    changed();
                }
                notifyParentChanged(position);
            }

            @Override
            public void onGroupChanged(int position, ClassRecipient classRecipient, boolean isChecked) {
                // Both toggles run before the test, so neither is skipped by short-circuiting.
                // With the students already chosen and the guardians not, checking the group adds
                // only the guardians and still reports one change.
                boolean students = toggle(position, classRecipient, false, isChecked);
                boolean parents = toggle(position, guardians, true, isChecked);
                if (students || parents) {
                    changed();
                }
                notifyParentChanged(position);
            }
        });
    }

    @Override
    public void onBindChildViewHolder(@NonNull RecipientViewHolder holder, int parentPosition, int childPosition, @NonNull Recipient recipient) {
        // Rows that are not StudentRecipient never show a chosen guardian. For students the
        // guardian is looked up by its string form, like any other recipient.
        boolean guardianSelected = recipient instanceof StudentRecipient && selected.contains(((StudentRecipient) recipient).getGuardian());
        holder.bind(parentPosition, childPosition, recipient, new RecipientAdapter.SelectionListener() {
            @Override
            public void onRecipientSelected(int groupPosition, int index, Recipient selectedRecipient) {
                // Forwarded only after the selection really changed, so repeated clicks give no
                // duplicate events.
                if (selected.add(selectedRecipient)) {
                    recipientListener.onRecipientSelected(groupPosition, index, selectedRecipient);
                    changed();
                }
            }

            @Override
            public void onRecipientDeselected(int groupPosition, int viewPosition, Recipient deselectedRecipient) {
                if (selected.remove(deselectedRecipient)) {
                    recipientListener.onRecipientDeselected(groupPosition, viewPosition, deselectedRecipient);
                    changed();
                }
            }

            @Override
            public void onRecipientRefreshed(int groupPosition, int viewPosition, Recipient guardian) {
                // A refreshed event adds the guardian the row passes, and a reset removes it; the
                // student's own entry is left as it is.
                if (selected.add(guardian)) {
                    recipientListener.onRecipientRefreshed(groupPosition, viewPosition, guardian);
                    changed();
                }
            }

            @Override
            public void onRecipientReset(int groupPosition, int viewPosition, Recipient guardian) {
                if (selected.remove(guardian)) {
                    recipientListener.onRecipientReset(groupPosition, viewPosition, guardian);
                    changed();
                }
            }

            // Group events are passed on untouched; this adapter keeps no state for them and does
            // not call the selection-changed listener.
            @Override
            public void onGroupAdded(int groupPosition, RecipientGroup recipientGroup) {
                recipientListener.onGroupAdded(groupPosition, recipientGroup);
            }

            @Override
            public void onGroupRemoved(int groupPosition, RecipientGroup recipientGroup) {
                recipientListener.onGroupRemoved(groupPosition, recipientGroup);
            }
        }, selected.contains(recipient), guardianSelected);
    }
}
