/*
 * Binds each recipient of a fixed list to a row and keeps the chosen ones in a RecipientSelection
 * filled from the given list. Row events for a single recipient go through select or deselect,
 * which change the selection only when needed and then call the listener; group events repeat that
 * for each member. The recipients list is read by position and never changed here, so a caller
 * that alters it has to notify the adapter itself.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import app.messages.list.RecipientAdapter;
import app.messages.list.RecipientViewHolder;
import app.model2.Recipient;
import app.model2.RecipientGroup;

/**
 * The recipients of one group as a flat list of selectable rows. The selection is kept in a list
 * of its own, matched by id and type; every change of it is reported to the listener.
 */
public class RecipientListAdapter extends RecyclerView.Adapter<RecipientViewHolder> {
    private final RecyclerView recyclerView;
    private final List<Recipient> recipients;
    private final RecipientSelection selected;
    private final SelectionChangedListener listener;

    public RecipientListAdapter(RecyclerView recyclerView, List<Recipient> recipients, List<Recipient> selected, SelectionChangedListener listener) {
        this.recyclerView = recyclerView;
        this.recipients = recipients;
        this.selected = new RecipientSelection(selected);
        this.listener = listener;
    }

    public List<Recipient> getSelectedRecipients() {
        return selected.copy();
    }

    public void setSelectedRecipients(List<Recipient> recipients) {
        selected.replace(recipients, recyclerView, this);
    }

    /**
     * Selected and refreshed events both end here, as deselected and reset events end in deselect,
     * so whatever recipient the row passes is what enters or leaves the selection.
     */
    private void select(Recipient recipient) {
        if (selected.add(recipient)) {
            listener.onSelectionChanged();
        }
    }

    private void deselect(Recipient recipient) {
        if (selected.remove(recipient)) {
            listener.onSelectionChanged();
        }
    }

    @NonNull
    @Override
    public RecipientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecipientViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listrecipient, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecipientViewHolder holder, int position) {
        // Both positions are the list index, because this list has no groups.
        holder.bind(position, position, recipients.get(position), new RecipientAdapter.SelectionListener() {
            @Override
            public void onRecipientSelected(int groupPosition, int index, Recipient recipient) {
                select(recipient);
            }

            @Override
            public void onRecipientDeselected(int groupPosition, int viewPosition, Recipient recipient) {
                deselect(recipient);
            }

            @Override
            public void onRecipientRefreshed(int groupPosition, int viewPosition, Recipient recipient) {
                select(recipient);
            }

            @Override
            public void onRecipientReset(int groupPosition, int viewPosition, Recipient recipient) {
                deselect(recipient);
            }

            @Override
            public void onGroupAdded(int groupPosition, RecipientGroup recipientGroup) {
                // Each member is added on its own, so the listener fires once per member that was
                // new: a group of three with one already chosen gives two calls.
                for (Recipient member : recipientGroup.getRecipients()) {
                    select(member);
                }
            }

            @Override
            public void onGroupRemoved(int groupPosition, RecipientGroup recipientGroup) {
                for (Recipient member : recipientGroup.getRecipients()) {
                    deselect(member);
                }
            }
        }, selected.contains(recipients.get(position)));
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    /**
     * It carries no data, so a listener that needs the new selection has to ask the adapter for
     * it.
     */
    public interface SelectionChangedListener {
        void onSelectionChanged();
    }
}
