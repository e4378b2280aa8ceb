/*
 * Receives the server's reply to an undo of archiving. On success each selected message leaves the
 * head of the archive folder at size() - 2, takes its folder name back from its tag, and is
 * reinserted into its old folder at its recorded position. The adapter is notified, and a snackbar
 * reports the count. On a session error the affected folders are redrawn and the error goes to the
 * fragment.
 */
package app.messages2;

import com.lorvavo.alrara.R;

import app.dialog.AppUtils;

import app.eventlist.IntPair;

import app.messages.list.FolderItem;

import app.model2.Message3;

import app.wilma.WilmaClient2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class UnarchiveRestoreCallback implements WilmaClient2.ArchiveCallbacks {

    final ArchiveUndoListener archiveUndoListener;
    final List messages;
    /**
     * IntPair keys hold the original folder index (first) and the position the message held there
     * (second).
     */
    final LinkedHashMap<?, ?> selected;

    UnarchiveRestoreCallback(ArchiveUndoListener listener, List ids, LinkedHashMap selected) {
        this.archiveUndoListener = listener;
        this.messages = ids;
        this.selected = selected;
    }

    @Override
    public void onSessionRequired(HashMap<String, String> sessionHeaders, int statusCode) {
        for (Map.Entry e : selected.entrySet()) {
            archiveUndoListener.callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
        }
        // The archive folder at size() - 2 is redrawn along with the source folders.
        archiveUndoListener.callback.messagesFragment.messageAdapter.notifyFolderChanged(archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().size() - 2);
        archiveUndoListener.callback.messagesFragment.onError(sessionHeaders, statusCode);
    }

    @Override
    public void onArchived(int statusCode, List<Message3> messages) {

    }

    @Override
    public void onUnarchived(int statusCode, List<Message3> ids) {
        Collections.reverse(messages);
        for (Map.Entry e : selected.entrySet()) {
            try {
                Message3 message = (Message3) e.getValue();
                // Index 0 is removed once per entry, on the basis that onArchived placed each
                // moved message at index 0. With three entries, the first three archive items are
                // taken.
                archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().get(archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().size() - 2).getMessageList().remove(0);
                FolderItem folderItem = archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst());
                // The tag holds the folder name that onArchived saved before setting the folder to
                // archive.
                message.setFolder(message.getTag());
                // The position is clamped to the list size: a recorded position of 7 in a list of
                // 4 inserts at 4, the end.
                int pos = Math.min(((IntPair) e.getKey()).getSecond(), folderItem.getMessageList().size());
                folderItem.getMessageList().add(pos, message);
                archiveUndoListener.callback.messagesFragment.messageAdapter.notifyMessageInserted(((IntPair) e.getKey()).getFirst(), pos);
                archiveUndoListener.callback.messagesFragment.messageAdapter.notifyMessageRemoved(archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().size() - 2, 0);
                archiveUndoListener.callback.messagesFragment.messageAdapter.notifyFolderChanged(archiveUndoListener.callback.messagesFragment.messageAdapter.getFolders().size() - 2);
                archiveUndoListener.callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
                MessagesFragment f = archiveUndoListener.callback.messagesFragment;
                f.archiveMessageAsync(message, f.account);

            } catch (Exception ex) {
                // A failure is printed per entry and the loop continues.
                ex.printStackTrace();
            }
        }
        archiveUndoListener.callback.messagesFragment.messageAdapter.notifyDataSetChanged();
        archiveUndoListener.callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = archiveUndoListener.callback.messagesFragment;
        // A count of 1 leaves the suffix empty, and other counts add wilma_multiplier_letter.
        f.snackbar = AppUtils.showSnackbar(f.getView(), f.getString(R.string.message_archives_recovered, String.valueOf(selected.size()), selected.size() != 1 ? f.getString(R.string.wilma_multiplier_letter) : ""), 2500);
    }
}
