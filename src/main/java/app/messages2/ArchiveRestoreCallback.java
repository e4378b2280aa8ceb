/*
 * Applies the server's archive reply to the local lists, with no undo offered. Entries are keyed
 * by IntPair, whose first value is a folder index. Each message moves from that folder to the head
 * of the folder at index size() - 2, the adapter is notified, and a snackbar reports the count. On
 * a session error the touched folders are redrawn and the error is passed to the fragment.
 */
package app.messages2;

import com.lorvavo.alrara.R;

import app.dialog.AppUtils;

import app.eventlist.IntPair;

import app.model2.Message3;

import app.wilma.WilmaClient2;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Archives the selected messages in the adapter after the server confirms. The parent fragment is
 * reached through callback.
 */
class ArchiveRestoreCallback implements WilmaClient2.ArchiveCallbacks {

    final MessageActionModeCallback callback;
    /**
     * IntPair keys map to Message3 values and are walked in insertion order.
     */
    final LinkedHashMap<?, ?> selected;
    /**
     * Only its keys and its size are read here: the keys name the folders to redraw on error, and
     * the size is the count shown in the snackbar.
     */
    final LinkedHashMap<?, ?> archived;

    ArchiveRestoreCallback(MessageActionModeCallback callback, LinkedHashMap selected, LinkedHashMap archived) {
        this.callback = callback;
        this.selected = selected;
        this.archived = archived;
    }

    @Override
    public void onSessionRequired(HashMap<String, String> sessionHeaders, int statusCode) {
        for (Map.Entry e : archived.entrySet()) {
            callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
        }
        // size() - 2 is the folder that archived messages are moved into, so with five folders it
        // is index 3.
        callback.messagesFragment.messageAdapter.notifyFolderChanged(callback.messagesFragment.messageAdapter.getFolders().size() - 2);
        callback.messagesFragment.onError(sessionHeaders, statusCode);
    }

    @Override
    public void onArchived(int statusCode, List<Message3> messages) {
        for (Map.Entry e : selected.entrySet()) {
            try {
                Message3 message = (Message3) e.getValue();
                // Debug text for the entry; it is built but not logged
                new StringBuilder().append("Entry: ").append(new Gson().toJson(e.getKey()));
                // The index is read before remove, because notifyMessageRemoved needs the position
                // the message held before removal.
                int index = callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().indexOf(message);
                callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().remove(message);
                // The old folder name is saved in the tag before the folder is overwritten, and
                // UnarchiveRestoreCallback reads it back from this tag.
                message.setTag(message.getFolder());
                message.setFolder("archive");
                callback.messagesFragment.messageAdapter.getFolders().get(callback.messagesFragment.messageAdapter.getFolders().size() - 2).getMessageList().add(0, message);
                callback.messagesFragment.messageAdapter.notifyMessageRemoved(((IntPair) e.getKey()).getFirst(), index);
                callback.messagesFragment.messageAdapter.notifyMessageInserted(callback.messagesFragment.messageAdapter.getFolders().size() - 2, 0);
                callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
                callback.messagesFragment.messageAdapter.notifyFolderChanged(callback.messagesFragment.messageAdapter.getFolders().size() - 2);
                MessagesFragment f = callback.messagesFragment;
                f.archiveMessageAsync(message, f.account);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        callback.messagesFragment.messageAdapter.notifyDataSetChanged();
        callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = callback.messagesFragment;
        // For the plural suffix, a count of 1 gives an empty string, and any other count, 0
        // included, adds wilma_multiplier_letter.
        f.snackbar = AppUtils.showSnackbar(f.getView(), f.getString(R.string.wilma_messages_archived, String.valueOf(archived.size()), archived.size() != 1 ? f.getString(R.string.wilma_multiplier_letter) : ""), 2500);
    }

    @Override
    public void onUnarchived(int statusCode, List<Message3> ids) {
    }
}
