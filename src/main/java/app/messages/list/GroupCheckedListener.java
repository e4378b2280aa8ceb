/*
 * Reacts to a recipient group's checkbox by copying the new checked state to every recipient in
 * the group, reporting the group as added or removed to the SelectionListener, and posting row
 * refreshes for each recipient and then for the group.
 */
package app.messages.list;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.Recipient;
import app.model2.RecipientGroup;

class GroupCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final RecipientGroup group;
    final RecyclerView recyclerView;
    final RecipientAdapter adapter;
    final int position;
    final RecipientAdapter.SelectionListener listener;
    final GroupViewHolder viewHolder;

    GroupCheckedListener(GroupViewHolder viewHolder, RecipientGroup group, RecyclerView recyclerView, RecipientAdapter adapter,
                         int position, RecipientAdapter.SelectionListener listener) {
        this.group = group;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.position = position;
        this.listener = listener;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each index gets its own RefreshItemRunnable, so a group of n recipients queues n child
        // refreshes.
        for (int i = 0; i < group.getRecipients().size(); i++) {
            Recipient recipient = group.getRecipients().get(i);
            new StringBuilder().append("selected_ ").append(b);
            recipient.setSelected(b);
            group.getRecipients().set(i, recipient);
            // Defer item refresh until RecyclerView layout is complete
            recyclerView.post(new RefreshItemRunnable(this, i));

        }
        // Reported once per change, after all recipients carry the new state.
        if (b){
            listener.onGroupAdded(position, group);
        }else{
            listener.onGroupRemoved(position, group);
        }
        // Posted after the child refreshes, so the group row redraws last in the queue.
        recyclerView.post(new RefreshGroupRunnable(this));

    }
}
