/*
 * Runs the contextual action bar shown while messages are selected in a MessagesFragment, and
 * turns its delete, archive and unarchive items into server requests on the fragment's messageApi.
 * Each action copies the relevant part of the adapter's selection, ends action mode, clears the
 * selection and swaps the fragment's shared snackbar field for a progress snackbar. The copy is
 * then passed to the API call along with a result listener. Delete and archive hand their results
 * to separate listener classes. Unarchive handles its result inline: it reloads the messages,
 * rebuilds the folder groups and offers an Undo that archives the same messages again.
 */
package app.messages2;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.dialog.AppUtils;
import app.eventlist.IntPair;
import app.model2.Message3;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageActionModeCallback implements ActionMode.Callback {

    /**
     * Fragment whose adapter, API client, credentials, folders and snackbar field every action
     * reads or replaces.
     */
    final MessagesFragment messagesFragment;

    MessageActionModeCallback(MessagesFragment fragment) {
        this.messagesFragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start with the inflated menu.
        mode.getMenuInflater().inflate(R.menu.messages_actionmode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu items themselves were not changed here.
        mode.setTitle(messagesFragment.getString(R.string.select_messages));
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Keys are IntPair positions and values the selected messages; LinkedHashMap keeps them in
        // selection order.
        LinkedHashMap<IntPair, Message3> selected = messagesFragment.messageAdapter.getSelectedMap();
        if (item.getItemId() == R.id.delete_multi) {
            // The copy is taken before clearSelection below, so the request and its undo listener
            // keep their own set of messages whatever clearing does to the adapter's map.
            LinkedHashMap<IntPair, Message3> messagesToDelete = new LinkedHashMap<>(selected);
            mode.finish();
            messagesFragment.messageAdapter.clearSelection();
            messagesFragment.dismissSnackbar();
            // The previous snackbar is dismissed first so only one is on screen; the 12000 ms
            // duration keeps it up while the request runs.
            messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.deleting), 12000);
            messagesFragment.messageApi.deleteMessages(new DeleteUndoListener(this, messagesToDelete), messagesFragment.credentials.getWilmaServerUrl(), messagesFragment.credentials.getCookies(), new ArrayList<>(messagesToDelete.values()), messagesFragment.credentials.getFormKey());

        } else if (item.getItemId() == R.id.archive_multi) {
            LinkedHashMap<IntPair, Message3> messagesToArchive = new LinkedHashMap<>();

            // Only messages whose folder is not "archive" are kept, so already archived ones in a
            // mixed selection are skipped.
            for (Map.Entry<IntPair, Message3> message : selected.entrySet()) {
                if (!message.getValue().getFolder().equals("archive"))
                    messagesToArchive.put(message.getKey(), message.getValue());
            }

            List<IntPair> sortedReverse = new ArrayList<>(messagesToArchive.keySet());
            // Orders keys by first minus second, largest first: for (1,0) and (0,2) the comparator
            // gives (1-0)-(0-2)=3, so (1,0) with value 1 precedes (0,2) with value -2.
            Collections.sort(sortedReverse, (o1, o2) -> (o2.getFirst() - o1.getFirst()) - (o2.getSecond() - o1.getSecond()));
            // Empty when nothing was selected or every selected message is already archived;
            // action mode then stays open and a short 2000 ms notice is shown.
            if (!sortedReverse.isEmpty()) {
                mode.finish();
                messagesFragment.messageAdapter.clearSelection();
                messagesFragment.dismissSnackbar();
                messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.archiving), 12000);
                messagesFragment.messageApi.archiveMessages(new ArchiveUndoListener(this, messagesToArchive, sortedReverse), messagesFragment.credentials.getWilmaServerUrl(), messagesFragment.credentials.getCookies(), new ArrayList<>(messagesToArchive.values()), messagesFragment.credentials.getFormKey());
                return true;
            } else {
                messagesFragment.dismissSnackbar();
                messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.nothing_to_archive), 2000);

                return false;
            }
        } else if (item.getItemId() == R.id.unarchive_multi) {
            // Holds the messages currently in "archive", which are the ones to unarchive.
            LinkedHashMap<IntPair, Message3> messagesToArchive = new LinkedHashMap<>();

            for (Map.Entry<IntPair, Message3> message : selected.entrySet()) {
                if (message.getValue().getFolder().equals("archive"))
                    messagesToArchive.put(message.getKey(), message.getValue());
            }
            if (!messagesToArchive.isEmpty()) {
                mode.finish();
                messagesFragment.messageAdapter.clearSelection();
                messagesFragment.dismissSnackbar();
                messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.unarchiving), 12000);
                // Only session errors and the unarchive result are acted on; onArchived stays
                // empty because this request only unarchives.
                messagesFragment.messageApi.unarchiveMessages(new WilmaClient2.ArchiveCallbacks() {
                    @Override
                    public void onSessionRequired(HashMap<String, String> error, int tag) {
                        messagesFragment.onError(error, tag);
                    }

                    @Override
                    public void onArchived(int progress, List<Message3> messages) {

                    }

                    @Override
                    public void onUnarchived(int progress, List<Message3> info) {
                        // After the server unarchives, the list is reloaded rather than edited
                        // locally, so the new folder groups and positions come from fresh data.
                        messagesFragment.loadMessagesWithCallback(new MessagesFragment.MessagesCallback() {
                            @Override
                            public void onMessagesLoaded(List<Message3> messages) {

                                messagesFragment.archiveMessagesAsync(messages, messagesFragment.account);
                                LinkedHashMap<IntPair, Message3> recovered = new LinkedHashMap<>();
                                List<IntPair> list = new ArrayList<>(messagesToArchive.keySet());
                                // Orders keys by the sum of first and second, smallest first:
                                // (1,0) with sum 1 comes before (0,2) with sum 2.
                                Collections.sort(list, ((o1, o2) -> (o1.getFirst() - o2.getFirst()) - (o2.getSecond() - o1.getSecond())));
                                for (IntPair msg : list) {
                                    try {
                                        Message3 m = messagesToArchive.get(msg);
                                        // Each unarchived message is looked up in the reloaded
                                        // list; messages not found are left out of recovered, and
                                        // an exception for one message is printed and skipped so
                                        // the rest are still handled.
                                        Map.Entry<IntPair, Message3> position = messagesFragment.findPositionOf(messages, m);
                                        if (position != null)
                                            recovered.put(position.getKey(), m);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The folders list is rebuilt from the reloaded messages and
                                // handed to the adapter before a full refresh.
                                messagesFragment.folders.clear();
                                messagesFragment.folders.addAll(messagesFragment.groupMessagesByFolder(messages));
                                messagesFragment.messageAdapter.setFolders(messagesFragment.folders, true);
                                messagesFragment.messageAdapter.notifyDataSetChanged();
                                messagesFragment.dismissSnackbar();


                                // The text gets the count and a suffix that is empty for exactly
                                // one message and the wilma_multiplier_letter string otherwise;
                                // the Undo action stays available for 5000 ms.
                                messagesFragment.snackbar = AppUtils.showSnackbarWithAction(messagesFragment.getView(), messagesFragment.getString(R.string.message_archives_recovered, String.valueOf(messagesToArchive.size()), messagesToArchive.size() == 1 ? "" : messagesFragment.getString(R.string.wilma_multiplier_letter)), messagesFragment.getString(R.string.wilma_undo), view -> {
                                    messagesFragment.dismissSnackbar();
                                    messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.archiving), 12000);
                                    // The qualified this is needed inside the nested anonymous
                                    // classes; Undo archives the same messages again, with the
                                    // recovered positions passed along to the callback.
                                    messagesFragment.messageApi.archiveMessages(new ArchiveRestoreCallback(MessageActionModeCallback.this, recovered, messagesToArchive), messagesFragment.credentials.getWilmaServerUrl(), messagesFragment.credentials.getCookies(), new ArrayList<>(messagesToArchive.values()), messagesFragment.credentials.getFormKey());
                                }, 5000);

                            }

                        });
                    }
                }, messagesFragment.credentials.getWilmaServerUrl(), messagesFragment.credentials.getCookies(), new ArrayList<>(messagesToArchive.values()), messagesFragment.credentials.getFormKey());
                return true;
            } else {
                messagesFragment.dismissSnackbar();
                messagesFragment.snackbar = AppUtils.showSnackbar(messagesFragment.getView(), messagesFragment.getString(R.string.nothing_to_unarchive), 2000);
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, including the back button, so the adapter never keeps a
        // selection without an action bar.
        messagesFragment.messageAdapter.clearSelection();
    }
}
