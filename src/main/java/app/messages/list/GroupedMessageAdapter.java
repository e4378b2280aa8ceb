/*
 * Feeds folders and their messages into an expandable RecyclerView and runs a multi-select mode. A
 * long press on a message starts selection; while it is active, taps on messages or folder icons
 * add or remove entries in a map keyed by folder position and index within the folder, and each
 * change is reported to a SelectionListener. Selection ends when the map empties or clearSelection
 * runs. The notify methods let the caller redraw after editing the shared folder list in place.
 */
package app.messages.list;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import app.eventlist.IntPair;

import app.model2.ChildProfile;
import app.model2.Message3;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class GroupedMessageAdapter extends ExpandableRecyclerAdapter<FolderItem, Message3, FolderViewHolder, MessageViewHolder> {

    private final List<FolderItem> folders;
    private final ChildProfile session;
    /**
     * The selection and click callbacks below call this directly, so setListener must run before
     * the user can interact with the list.
     */
    private SelectionListener listener = null;
    /**
     * True from the first long press until the selection map empties or clearSelection runs; rows
     * read it at bind to decide whether a tap opens or toggles.
     */
    private boolean selectionActive = false;
    /**
     * Keys are (folder position, index within folder); insertion order is kept, so the values come
     * back in the order they were selected.
     */
    private final LinkedHashMap<IntPair, Message3> selectedMessages = new LinkedHashMap<>();

    public GroupedMessageAdapter(List<FolderItem> folders, ChildProfile session) {
        super(folders);
        this.folders = folders;
        this.session = session;
    }

    // --------------------------------------------------------------------------------
    // Selection helpers
    // --------------------------------------------------------------------------------
    private boolean isMessageSelected(int groupId, int listPosition) {
        return selectedMessages.containsKey(new IntPair(groupId, listPosition));
    }

    /**
     * Returns true if *all* messages in the folder at groupId are selected.
     * Returns false for folder that has selected messages, but not all.
     */
    private boolean isFolderFullySelected(FolderItem folder, int groupId){
        // indexOf finds the first equal message, so duplicates in a folder share one index. An
        // empty folder gives 0 == 0 and counts as fully selected.
        int count = 0;
        for(Message3 item : folder.getItems()){
            if(isMessageSelected(groupId, folder.getItems().indexOf(item))) count++;
        }

        return count == folder.getItems().size();
    }

    /**
     * Folder clicks do nothing unless selection mode is on. Example: a folder of 3 with 1 selected
     * gets all 3 selected; clicking it again deselects all 3.
     */
    private void toggleFolderSelection(FolderItem folder, int groupId){
        if(selectionActive) {
            // All messages in folder are already selected => deselect all
            if(isFolderFullySelected(folder, groupId)) {
                deselectMessages(groupId, folder.getItems());
                listener.onFolderSelectionRemoved(groupId, folder);
            }else{
                selectMessages(groupId, folder.getItems());
                listener.onFolderSelectionAdded(groupId, folder);
            }

            // Deselecting the last selected folder empties the map, which ends selection mode and
            // tells the listener.
            if(selectedMessages.size() < 1){
                selectionActive = false;
                listener.onSelectionFinished();
            }
        }
    }

    private void selectMessages(int groupId, List<Message3> folder){
        int changeCount = 0;
        for(Message3 item : folder){
            // The key uses the first index of an equal item, matching the lookup in
            // isFolderFullySelected.
            int itemIndex = folder.indexOf(item);
            if(!isMessageSelected(groupId, itemIndex)){
                selectedMessages.put(new IntPair(groupId, itemIndex), item);
                changeCount++;
            }
        }
        if(changeCount > 0){
            notifyParentDataSetChanged(true);
            notifyDataSetChanged();
        }
    }

    private void deselectMessages(int groupId, List<Message3> folder){
        int changeCount = 0;
        for(Message3 item : folder){
            int itemIndex = folder.indexOf(item);
            if(isMessageSelected(groupId, itemIndex)){
                selectedMessages.remove(new IntPair(groupId, itemIndex));
                changeCount++;
            }
        }
        if(changeCount > 0){
            notifyParentDataSetChanged(true);
            notifyDataSetChanged();
        }
    }

    /**
     * Does not call onSelectionFinished, unlike the toggle paths that end selection when the map
     * empties.
     */
    public void clearSelection() {
        selectedMessages.clear();
        notifyParentDataSetChanged(true);
        notifyDataSetChanged();
        selectionActive = false;

    }

    public Collection<Message3> getSelectedMessages() {
        return selectedMessages.values();
    }

    /**
     * The adapter's own map, not a copy; changes made by the caller alter the selection state.
     */
    public LinkedHashMap<IntPair, Message3> getSelectedMap() {
        return selectedMessages;
    }

    @Override
    public void onBindChildViewHolder(MessageViewHolder childViewHolder, int group, int child,
                                      Message3 message) {

        // Delegate rendering and click-handling to the ViewHolder.
        childViewHolder.bind(message,session,group,child, new MessageViewHolder.MessageActionListener(){

            @Override
            public void onMessageOpened(int group, int position, Message3 message) {
                // Reports the captured child; MessageViewHolder passes back the same group and
                // child it was bound with, so this equals position.
                listener.onMessageClicked(message, group, child);
            }

            @Override
            public void onMessageLongPressed(int group, int child, Message3 message) {
                // Start selection mode
                if(!selectionActive){
                    listener.onSelectionStarted(group, child, message);
                    selectionActive = true;
                    notifyParentDataSetChanged(true);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onMessageToggled(int group, int position, Message3 message) {
                // Example: a long press on message 2 of folder 0 starts the mode, then this path
                // stores key (0, 2); a second long press removes it, and with none left the mode
                // ends.
                if(!isMessageSelected(group, position)){
                    selectedMessages.put(new IntPair(group, child), message);
                    listener.onMessageSelected(group, position, message);
                }else{
                    selectedMessages.remove(new IntPair(group, child));
                    listener.onMessageDeselected(group, position, message);
                }

                if(selectedMessages.size() < 1){
                    selectionActive = false;
                    listener.onSelectionFinished();
                }

                // Only this message's row is redrawn to show its new check state.
                notifyChildChanged(group, position);
            }
        }, isMessageSelected(group, child), selectionActive);
    }

    @Override
    public void onBindParentViewHolder(FolderViewHolder folderViewHolder,
                                      int group,
                                      FolderItem folder) {
        // The position passed back is the folder's group index, which is also the key prefix for
        // its messages.
        folderViewHolder.bind(folder, group, (clickedFolder, position) -> {
            toggleFolderSelection(clickedFolder, position);
        });
    }

    @Override
    public MessageViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messagecard, parent, false));
    }

    @Override
    public FolderViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder, parent, false));
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The list the adapter was built with, the same one the fragment edits in place.
     */
    public List<FolderItem> getFolders() {
        return folders;
    }

    /**
     * Shows the given folders. With preserveExpansionState, folders that are still present keep
     * their expanded state. The given list may be the adapter's own one, refilled by the caller.
     */
    public void setFolders(List<FolderItem> folders, boolean preserveExpansionState) {
        // The copy is skipped when given the adapter's own list, since clearing it first would
        // also empty the source.
        if (folders != this.folders) {
            this.folders.clear();
            this.folders.addAll(folders);
        }
        notifyParentDataSetChanged(preserveExpansionState);
    }

    /**
     * Redraws after the folders were refilled with search results (true) or with all messages
     * again (false). While filtered, every folder holding a match is expanded so the matches show.
     */
    public void setFiltered(boolean filtered) {
        // Expansion state is not kept; when filtered, each folder with at least one match is then
        // expanded by index.
        notifyParentDataSetChanged(false);
        if (filtered) {
            for (int i = 0; i < folders.size(); i++) {
                if (!folders.get(i).getMessageList().isEmpty()) {
                    expandParent(i);
                }
            }
        }
    }

    /**
     * Redraws the folder's row and, while it is expanded, its messages.
     */
    public void notifyFolderChanged(int folderPosition) {
        notifyParentChanged(folderPosition);
    }

    /**
     * Call after a message was added to the folder's list at messagePosition.
     */
    public void notifyMessageInserted(int folderPosition, int messagePosition) {
        // The folder row is redrawn too, so its title picks up the new message count.
        notifyChildInserted(folderPosition, messagePosition);
        notifyParentChanged(folderPosition);
    }

    /**
     * Call after the message at messagePosition was taken out of the folder's list. A position of
     * -1 (the message was not in the list) removes no row.
     */
    public void notifyMessageRemoved(int folderPosition, int messagePosition) {
        // The folder row is redrawn in either case to update its count.
        if (messagePosition >= 0) notifyChildRemoved(folderPosition, messagePosition);
        notifyParentChanged(folderPosition);
    }

    /**
     * Callbacks for opening messages and for the start, changes and end of selection; groupId is a
     * folder position and listPosition an index within that folder.
     */
    public interface SelectionListener{
        void onFolderSelectionRemoved(int groupId, FolderItem folderItem);
        void onMessageClicked(Message3 message3, int groupId, int listPosition);
        void onFolderSelectionAdded(int groupId, FolderItem folderItem);
        void onMessageDeselected(int groupId, int listPosition, Message3 message3);
        void onSelectionStarted(int groupId, int listPosition, Message3 message3);
        void onMessageSelected(int groupId, int listPosition, Message3 message3);
        void onSelectionFinished();
    }
}
