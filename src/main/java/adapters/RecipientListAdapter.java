package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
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
    private final List<Recipient> selected = new ArrayList<>();
    private final SelectionChangedListener listener;

    public RecipientListAdapter(RecyclerView recyclerView, List<Recipient> recipients, List<Recipient> selected, SelectionChangedListener listener) {
        this.recyclerView = recyclerView;
        this.recipients = recipients;
        this.selected.addAll(selected);
        this.listener = listener;
    }

    /**
     * A copy of the selection, so the caller can keep it while the user goes on choosing.
     */
    public List<Recipient> getSelectedRecipients() {
        return new ArrayList<>(selected);
    }

    /**
     * Takes over a selection made elsewhere (another tab) and redraws the rows once the list is
     * not in a layout pass.
     */
    public void setSelectedRecipients(List<Recipient> recipients) {
        selected.clear();
        selected.addAll(recipients);
        recyclerView.post(this::notifyDataSetChanged);
    }

    private int indexOf(Recipient recipient) {
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).toString().equals(recipient.toString())) {
                return i;
            }
        }
        return -1;
    }

    private void select(Recipient recipient) {
        if (indexOf(recipient) == -1) {
            selected.add(recipient);
            listener.onSelectionChanged();
        }
    }

    private void deselect(Recipient recipient) {
        int index = indexOf(recipient);
        if (index != -1) {
            selected.remove(index);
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
        }, indexOf(recipients.get(position)) != -1);
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    public interface SelectionChangedListener {
        void onSelectionChanged();
    }
}
