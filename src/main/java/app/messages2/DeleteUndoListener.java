/*
 * Applies the server's delete reply. Each selected message is removed from its folder, the first
 * value of its IntPair key, the adapter is notified, and deleteMessageAsync is called. A
 * five-second snackbar then offers undo. Undo shows a progress snackbar and calls restoreDeleted
 * with this reply's delKey, handing DeleteRestoreCallback the same map. Errors go to the fragment.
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class DeleteUndoListener implements WilmaClient2.UndoCallbacks {

    final MessageActionModeCallback callback;
    final LinkedHashMap<?, ?> selected;

    DeleteUndoListener(MessageActionModeCallback callback, LinkedHashMap selected) {
        this.callback = callback;
        this.selected = selected;
    }

    /**
     * Besides the callback, restoreDeleted receives only delKey, so it must be the key from this
     * delete reply; the View argument goes unused.
     */
    private void undoDelete(LinkedHashMap selected, String delKey, View v) {
        callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = callback.messagesFragment;
        f.snackbar = AppUtils.showSnackbar(f.getView(), f.getString(R.string.undoing_delete), 12000);
        callback.messagesFragment.messageApi.restoreDeleted(new DeleteRestoreCallback(this, selected), delKey);
    }

    @Override
    public void onError(HashMap<String, String> sessionHeaders, int statusCode) {
        callback.messagesFragment.onError(sessionHeaders, statusCode);
    }

    @Override
    public void onMessageDeleted(int currentFolder, String delKey) {
        for (Map.Entry e : selected.entrySet()) {
            try {
                // Debug text for the entry; it is built but not logged
                new StringBuilder().append("Entry: ").append(new Gson().toJson(e.getKey()));
                // The position is read before removal for notifyMessageRemoved; the restore uses
                // the key's second value, not this index.
                int index = callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().indexOf(e.getValue());
                callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().remove(e.getValue());
                callback.messagesFragment.messageAdapter.notifyMessageRemoved(((IntPair) e.getKey()).getFirst(), index);
                callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
                callback.messagesFragment.deleteMessageAsync((Message3) e.getValue(), callback.messagesFragment.account);
            } catch (Exception ex) {
                // A failure is printed and the loop goes on with the next entry.
                ex.printStackTrace();
            }
        }
        callback.messagesFragment.messageAdapter.notifyDataSetChanged();

        // Show Snackbar
        callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = callback.messagesFragment;
        View view = f.getView();
        Fragment frag = callback.messagesFragment;
        // A count of 1 leaves the suffix empty, and other counts add wilma_multiplier_letter. The
        // action lambda captures selected and delKey for this batch.
        callback.messagesFragment.snackbar = Snackbar.make(view, frag.getString(R.string.messages_deleted, String.valueOf(selected.size()), selected.size() != 1 ? callback.messagesFragment.getString(R.string.wilma_multiplier_letter) : ""), 5000)
                .setAction(callback.messagesFragment.getString(R.string.wilma_undo), v -> {
                    undoDelete(selected, delKey, v);
                });
        callback.messagesFragment.snackbar.show();
    }
}
