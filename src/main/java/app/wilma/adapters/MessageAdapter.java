/*
 * Binds a conversation of Message2 items into two row kinds. Messages whose sender id and sender
 * type both match the merged current profile use the sent layout and MessageViewHolder2; all
 * others use the received layout and MessageViewHolder. Each holder is built with the session
 * store, account repository, key manager, action listener, fragment manager, selection permission
 * and vibrator. On bind it receives the message, its position, the muted color and this adapter.
 * Selection state lives in two places: the adapter's selectionMode flag, and each message's
 * decrypted flag, which getSelectedMessages reads and setSelectionMode(false) clears.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.List;

import app.crypto.KeyManager;
import app.model2.ChildProfile;
import app.model2.FormRole;
import app.model2.Message2;
import account.AccountRepository;
import app.wilma.WilmaClient2;

public class MessageAdapter extends RecyclerView.Adapter {
    private final List<Message2> messages;
    private final WilmaClient2 sessionStore;
    private final FormRole mailbox;
    private final Context context;
    private final MessageViewHolder2.MessageActions messageListener;
    private final ChildProfile currentUser;
    private KeyManager messageFilter;
    private final FragmentManager fragmentManager;
    private boolean selectionMode = false;
    private final boolean allowSelection;
    private final Vibrator vibrator;
    private final ChildProfile contactUser;
    private final AccountRepository accountManager;
    /**
     * Fixed color handed to every holder on bind.
     */
    private int mutedColor = Color.parseColor("#999999");

    public MessageAdapter(List<Message2> messages, WilmaClient2 sessionStore, AccountRepository accountManager, FormRole mailbox, Context context, KeyManager filter, MessageViewHolder2.MessageActions messageListener, FragmentManager fm, boolean allowSelection) {
        this.messages = messages;
        this.mailbox = mailbox;
        this.context = context;
        this.messageFilter = filter;
        this.messageListener = messageListener;
        this.fragmentManager = fm;
        this.sessionStore = sessionStore;
        this.accountManager = accountManager;
        // Two profiles are read once at construction: the current profile and the merged current
        // profile. Only the merged one decides which row kind a message gets.
        this.contactUser = accountManager.getCurrentProfile();
        this.currentUser = accountManager.getMergedCurrentProfile();
        this.allowSelection = allowSelection;
        // Looked up once and shared by every holder.
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message2 message = this.messages.get(position);
        // Cases must match getItemViewType: 1 is the sent holder and 2 the received holder.
        switch (holder.getItemViewType()) {
            case 1:
                ((MessageViewHolder2) holder).bind(message, position, mutedColor, this);
                break;
            case 2:
                ((MessageViewHolder) holder).bind(message, position, mutedColor, this);
                break;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sentmessage, parent, false);
            return new MessageViewHolder2(itemView, this.sessionStore, this.accountManager, this.context, this.messageFilter, this.messageListener, this.fragmentManager, this.allowSelection, this.vibrator);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reveivedmessage, parent, false);
            // Only the received holder is given the merged current profile.
            return new MessageViewHolder(itemView, this.sessionStore, this.accountManager, this.currentUser, this.context, this.messageFilter, this.messageListener, this.fragmentManager, this.allowSelection, this.vibrator);
        }
        return null;
    }

    /**
     * Returns a new list of the messages whose decrypted flag is set, in adapter order; if no
     * message has the flag set, the list is empty.
     */
    public List<Message2> getSelectedMessages() {
        List<Message2> selectedMsg = new ArrayList<>();
        for (Message2 msg : this.messages) {
            if (msg.isDecrypted()) {
                selectedMsg.add(msg);
            }
        }
        return selectedMsg;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * Stores the new key manager and rebinds all rows.
     */
    public void setMessageFilter(KeyManager filter) {
        this.messageFilter = filter;
        notifyDataSetChanged();
    }

    /**
     * Switching the mode on changes only the flag. Switching it off also clears the decrypted flag
     * on every message, so a later getSelectedMessages returns an empty list. No notify call is
     * made here.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        this.selectionMode = isSelectionMode;
        if (!isSelectionMode) {
            for (Message2 msg : this.messages) {
                msg.setDecrypted(false);
            }
        }
    }


    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * @param position Return type of item at position for the purposes of view recycling.
     * @return Item ViewType
     * <ul>
     *  <li>1: The view used for messages sent by the logged in user.</li>
     *  <li>2: The view used for message sent by the message contacts.</li>
     * </ul>
     */
    @Override
    public int getItemViewType(int position) {
        Message2 msg = this.messages.get(position);
        new StringBuilder().append("MLA: ").append(msg.getSenderId()).append(":").append(msg.getSenderType());
        new StringBuilder().append("DLA: ").append(currentUser.getPrimusId()).append(":").append(currentUser.getType());
        new StringBuilder().append("DLA: ").append(contactUser.getPrimusId()).append(":").append(contactUser.getType());

        // Both id and type must match, so a message with the same id but a different sender type
        // is shown as received.
        if (msg.getSenderId() == currentUser.getPrimusId() && msg.getSenderType() == currentUser.getType()) {
            return 1;
        }
        return 2;
    }
}
