/*
 * Applies the server's archive reply and offers an undo. Each selected message moves from its
 * folder, the first value of its IntPair key, to the head of the archive folder at size() - 2. A
 * five-second snackbar then offers undo. Tapping it runs undoArchive, which shows a progress
 * snackbar and asks messageApi to unarchive, and UnarchiveRestoreCallback puts the messages back
 * when the server replies. Session errors go straight to the fragment.
 */
package app.messages2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorvavo.alrara.R;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.AppUtils;

import app.eventlist.IntPair;

import app.model2.Message3;

import app.wilma.WilmaClient2;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ArchiveUndoListener implements WilmaClient2.ArchiveCallbacks {

    final MessageActionModeCallback callback;
    final LinkedHashMap<?, ?> selected;
    /**
     * Passed on unchanged to UnarchiveRestoreCallback when undo is tapped.
     */
    final List messages;

    ArchiveUndoListener(MessageActionModeCallback callback, LinkedHashMap selected, List messages) {
        this.callback = callback;
        this.selected = selected;
        this.messages = messages;
    }

    /**
     * The View from the snackbar action goes unused. The request carries a new list of the
     * selected values in map order, plus the server URL, cookies and form key from the fragment's
     * cached credentials, so credentials must be set before undo.
     */
    private void undoArchive(List ids, LinkedHashMap selected, View v) {
        callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = callback.messagesFragment;
        // Twelve seconds covers the wait for the server; on success UnarchiveRestoreCallback
        // dismisses this snackbar and shows its own.
        f.snackbar = AppUtils.showSnackbar(f.getView(), f.getString(R.string.unarchiving), 12000);
        callback.messagesFragment.messageApi.unarchiveMessages(new UnarchiveRestoreCallback(this, ids, selected),
                callback.messagesFragment.credentials.getWilmaServerUrl(), callback.messagesFragment.credentials.getCookies(), new ArrayList(selected.values()), callback.messagesFragment.credentials.getFormKey());
    }

    @Override
    public void onSessionRequired(HashMap<String, String> sessionHeaders, int statusCode) {
        callback.messagesFragment.onError(sessionHeaders, statusCode);
    }

    @Override
    public void onArchived(int statusCode, List<Message3> messages) {
        for (Map.Entry e : selected.entrySet()) {
            try {
                Message3 message = (Message3) e.getValue();
                // Debug text for the entry; it is built but not logged
                new StringBuilder().append("Entry: ").append(new Gson().toJson(e.getKey()));
                // The position is read before removal so that it can be reported to
                // notifyMessageRemoved.
                int index = callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().indexOf(e.getValue());
                callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().remove(e.getValue());
                // The tag keeps the old folder name so that an undo can put it back.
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
        View view = f.getView();
        Fragment frag = callback.messagesFragment;
        // The action lambda captures this batch's messages and selected map, so undo applies to
        // exactly these entries. A count of 1 gives no suffix, and other counts add
        // wilma_multiplier_letter.
        callback.messagesFragment.snackbar = Snackbar.make(view, frag.getString(R.string.wilma_messages_archived, String.valueOf(selected.size()), selected.size() != 1 ? callback.messagesFragment.getString(R.string.wilma_multiplier_letter) : ""), 5000)
                .setAction(callback.messagesFragment.getString(R.string.wilma_undo), v -> {
                    undoArchive(messages, selected, v);
                });
        // Snackbar.make only builds the bar; show is what displays it.
        callback.messagesFragment.snackbar.show();
    }

    @Override
    public void onUnarchived(int statusCode, List<Message3> ids) {
    }
}
