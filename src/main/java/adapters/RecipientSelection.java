/*
 * Wraps a list of chosen recipients with add, remove and lookup that compare toString values, so
 * two different objects describing the same recipient count as one. Each lookup scans the list,
 * which makes its cost linear in the list's size.
 */
package adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.Recipient;

/**
 * The recipients chosen in a list of rows (RecipientListAdapter, GroupListAdapter), kept apart
 * from the rows and matched by id and type (their string form).
 */
class RecipientSelection {
    private final List<Recipient> selected = new ArrayList<>();

    RecipientSelection(List<Recipient> selected) {
        this.selected.addAll(selected);
    }

    /**
     * A copy of the selection, so the caller can keep it while the user goes on choosing.
     */
    List<Recipient> copy() {
        return new ArrayList<>(selected);
    }

    /**
     * Takes over a selection made elsewhere (another tab) and redraws the list's rows once the
     * list is not in a layout pass.
     */
    void replace(List<Recipient> recipients, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        selected.clear();
        selected.addAll(recipients);
        // Posted rather than called directly, so the redraw runs after the current layout or
        // scroll pass instead of inside it.
        recyclerView.post(adapter::notifyDataSetChanged);
    }

    private int indexOf(Recipient recipient) {
        for (int i = 0; i < selected.size(); i++) {
            // Only toString is compared, never equals. A recipient whose string form changes after
            // it was added will no longer be found.
            if (selected.get(i).toString().equals(recipient.toString())) {
                return i;
            }
        }
        return -1;
    }

    boolean contains(Recipient recipient) {
        // Null is never reported as chosen, and add and remove treat null the same way.
        return recipient != null && indexOf(recipient) != -1;
    }

    /** Adds the recipient unless it is null or chosen already; returns whether it was added. */
    boolean add(Recipient recipient) {
        if (recipient == null || contains(recipient)) return false;
        selected.add(recipient);
        return true;
    }

    /** Removes the recipient if it is chosen; returns whether it was removed. */
    boolean remove(Recipient recipient) {
        // The index comes from the same string match, so the stored object is removed even when
        // the argument is a different instance.
        int index = recipient == null ? -1 : indexOf(recipient);
        if (index == -1) return false;
        selected.remove(index);
        return true;
    }
}
