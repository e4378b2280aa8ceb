/*
 * Shows a list of Message3 items as inflated message cards in a RecyclerView and reports row taps
 * to an optional listener. Each bind draws the item's summary through the holder, using the shared
 * ChildProfile, and attaches a click handler that looks the message up again when the row is
 * tapped.
 */
package app.messages.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import app.model2.ChildProfile;
import app.model2.Message3;

public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    /**
     * Kept by reference, not copied, so the caller's edits to this list are what the adapter shows
     * after the matching notify call.
     */
    private final List<Message3> messages;
    private final ChildProfile formatter;
    private OnItemClickListener listener;

    public MessageAdapter(List<Message3> messages, ChildProfile formatter) {
        this.messages = messages;
        this.formatter = formatter;
    }


    @Override
    public void onBindViewHolder(MessageViewHolder holder, final int position) {
        final Message3 item = messages.get(position);
        holder.bindSummary(item, formatter, true);

        // The handler is attached only if a listener is already set when the row is bound; rows
        // bound before setOnItemClickListener get it on their next bind.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skips the click if the row no longer has a position within the current list.
                    int current = holder.getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION && current < getItemCount()) {
                        // Reads the message at the holder's current position rather than the bound
                        // one, so a row that moved since binding reports the message now at that
                        // index.
                        listener.onItemClick(messages.get(current), current);
                    }
                }
            });
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messagecard, parent, false));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Message3 message, int position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
