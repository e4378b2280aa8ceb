/*
 * Receives the server's reply to undoing a delete. Only two of the DataListener events act.
 * onError passes session failures to the fragment. onMessageRestored puts each selected message
 * back into its folder at its recorded position, notifies the adapter and calls
 * recoverMessageAsync, then shows a three-second snackbar saying the deletion was cancelled. Every
 * other event is ignored.
 */
package app.messages2;

import com.lorvavo.alrara.R;

import app.dialog.AppUtils;

import app.eventlist.IntPair;

import app.model2.FileInfo;

import app.model2.GuardianDetails;

import app.model2.Message2;

import app.model2.Message3;

import app.model2.TeacherRecipient;

import app.wilma.WilmaClient2;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DeleteRestoreCallback implements WilmaClient2.DataListener {

    final DeleteUndoListener undoListener;
    /**
     * This is the map the delete used. IntPair keys hold the folder index (first) and the
     * message's former position (second), and the values are the Message3 objects.
     */
    final LinkedHashMap<?, ?> selected;

    DeleteRestoreCallback(DeleteUndoListener listener, LinkedHashMap selected) {
        this.undoListener = listener;
        this.selected = selected;
    }

    @Override
    public void onError(HashMap<String, String> sessionHeaders, int statusCode) {
        // No local change is made on error, so messages removed by the delete stay out of the
        // lists.
        undoListener.callback.messagesFragment.onError(sessionHeaders, statusCode);
    }

    @Override
    public void onMessagesMarkedRead(int statusCode) {
    }

    @Override
    public void onMessagesLoaded(List<Message3> messages, String tag, int statusCode) {
    }

    @Override
    public void onMessageArchived(int count) {
    }

    @Override
    public void onReplyLoaded(int replyId, int statusCode, Message3 originalMessage, Message2 reply) {
    }

    @Override
    public void onFilesLoaded(List<FileInfo> files, int statusCode) {
    }

    @Override
    public void onMessageSent(String response, Message3 message, int messageType, int statusCode) {
    }

    @Override
    public void onFileLoaded(FileInfo fileInfo, int statusCode) {
    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails info, int statusCode) {
    }

    @Override
    public void onMessageLoaded(Message3 message, int statusCode) {
    }

    @Override
    public void onMessageUnarchived(int statusCode) {
    }

    @Override
    public void onMessageContentLoaded(String tag, Message3 message, int statusCode, int promptNumber) {
    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> recipients, int statusCode) {
    }

    @Override
    public void onMessageRestored(int statusCode, boolean queued) {
        for (Map.Entry e : selected.entrySet()) {
            try {
                // Debug text for the entry; it is built but not logged
                new StringBuilder().append("Entry: ").append(new Gson().toJson(e.getKey()));
                Message3 message = ((Message3) e.getValue());
                // Each message returns to its recorded position, in map order. This rebuilds the
                // old layout only when the positions ascend. With originals at 2 and 5, inserting
                // at 2 then 5 matches; inserting at 5 first leaves that message at 6. A position
                // past the list end places the message at the end of the list.
                int pos = Math.min(((IntPair) e.getKey()).getSecond(), undoListener.callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().size());
                // The insert goes into the list before the adapter is told about position pos.
                undoListener.callback.messagesFragment.messageAdapter.getFolders().get(((IntPair) e.getKey()).getFirst()).getMessageList().add(pos, message);
                undoListener.callback.messagesFragment.messageAdapter.notifyMessageInserted(((IntPair) e.getKey()).getFirst(), pos);
                undoListener.callback.messagesFragment.messageAdapter.notifyFolderChanged(((IntPair) e.getKey()).getFirst());
                MessagesFragment f = undoListener.callback.messagesFragment;
                // This is called once per restored message, with the fragment's current account.
                f.recoverMessageAsync(message, f.account);
            } catch (Exception ex) {
                // A failure is printed and skipped, and the remaining entries are still restored.
                ex.printStackTrace();
            }
        }
        undoListener.callback.messagesFragment.messageAdapter.notifyDataSetChanged();
        undoListener.callback.messagesFragment.dismissSnackbar();
        MessagesFragment f = undoListener.callback.messagesFragment;
        // Replaces the undo progress snackbar with a 3000 ms notice.
        f.snackbar = AppUtils.showSnackbar(f.getView(), f.getString(R.string.deleting_canceled), 3000);
    }

    @Override
    public void onMessageSent(int statusCode) {
    }
}
