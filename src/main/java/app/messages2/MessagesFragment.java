/*
 * Shows the signed-in account's school messages in five collapsible folders and keeps that view in
 * step with a local cache, the server and the composer and viewer screens. onViewCreated wires
 * views, client, repository, adapter, swipe handling and a new-message receiver. loadMessages then
 * reads the cache on a worker thread and regroups it on the main thread. When online,
 * refreshMessages fetches from the server into onMessagesLoaded, which regroups again and writes
 * the list back to the cache. The folders list is shared with GroupedMessageAdapter and, once
 * filled, ordered unread, inbox, outbox, archive, drafts, so swipes, activity results and
 * broadcasts patch it by index and then notify the adapter.
 */
package app.messages2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.ComposeMessageActivity;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.google.android.material.snackbar.Snackbar;

import app.chat.ColorUtils;
import app.chat.NetworkUtils;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;

import app.dialog.AppUtils;
import app.dialog.FragmentDialog;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;

import app.session.SessionDialogs;

import account.AccountRepository;
import account2.SchoolAccount;

import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.FormRole;
import app.model2.GuardianDetails;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.Role;
import app.model2.TeacherRecipient;

import app.messages.list.FolderItem;
import app.messages.list.GroupedMessageAdapter;
import app.messages.list.SwipeActionCallback;

import app.wilma.WilmaClient2;

import app.eventlist.IntPair;

import copier.CustomerCopier;

import com.google.gson.Gson;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import app.storage.MessageRepository;

import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthorizationException;

/**
 * Gets server results through the WilmaClient2.DataListener methods below and selection events
 * from the adapter; the inherited sign-in flow reports through showAuthError and onTokensReady,
 * which this class extends with a retry dialog and a repeated signIn.
 */
public class MessagesFragment extends OidcSignInFragment implements WilmaClient2.DataListener, GroupedMessageAdapter.SelectionListener {

    static final String TAG = MessagesFragment.class.getSimpleName();
    /**
     * Backing lists for the five FolderItems: groupMessagesByFolder and filterMessages clear and
     * refill these same objects, so FolderItems built by an earlier grouping see the new contents
     * too. markAllRead and the forward handlers read or write them directly, relying on that
     * sharing with folders 0 and 2.
     */
    final private List<Message3> unreadMessages = new ArrayList<>(), inboxMessages = new ArrayList<>(),
            outboxMessages = new ArrayList<>(), archivedMessages = new ArrayList<>(), draftMessages = new ArrayList<>();
    /**
     * Folder rows handed to the adapter in onViewCreated and again through setFolders. Once
     * filled, index 0 is unread, 1 inbox, 2 outbox, 3 archive and 4 drafts; code elsewhere
     * addresses archive as size() - 2 and drafts as size() - 1, which equal 3 and 4 for five
     * folders.
     */
    final List<FolderItem> folders = new ArrayList<>();
    private final int requestCode = 9928;
    private final ActivityResultLauncher<Intent> composeLauncher;
    private final ActivityResultLauncher<Intent> viewerLauncher;
    WilmaClient2 messageApi;
    AccountRepository accountManager;
    GroupedMessageAdapter messageAdapter;
    /**
     * Login data for every server and cache call: server URL, cookies and form role come from
     * here. Set from the merged current profile in onViewCreated and replaced by
     * loadWithCredentials.
     */
    ChildProfile credentials;
    SchoolAccount account;
    /**
     * Non-null only between onSelectionStarted and onSelectionFinished; updateSelectionTitle
     * checks it, so selection callbacks outside action mode change nothing.
     */
    ActionMode actionMode;
    private ReceiverRegistry localBroadcastManager;
    private SwipeRefreshLayout refreshLayout;
    private View composeButton;
    private CardView contentCard, loadingCard, errorCard;
    private RecyclerView messagesRecyclerView;
    private MessageRepository messageRepository;
    private Role wilmaRole;
    /**
     * Last list delivered by the server in onMessagesLoaded. Search filtering and resetMessageList
     * regroup from it, so before the first server response a search shows five empty folders.
     */
    private List<Message3> allMessages = new ArrayList<>();
    /**
     * Id of the message open in the viewer, or -1 when none; the new-message receiver skips a
     * broadcast carrying this id, so the open message is not inserted into unread.
     */
    private int lastOpenedMessageId = -1;
    private SearchView searchView = null;
    SignInCallback signInCallback;
    private BroadcastReceiver messageReceiver;
    /**
     * Only the executor from the latest loadMessagesAsync or cache-write call is kept here; each
     * such call replaces it, and onDetach shuts down just that one.
     */
    private ExecutorService executor = null;
    /**
     * Set in onPause when the list was still loading, so onResume can start the request again.
     */
    private boolean reloadOnResume = false;
    /**
     * The snackbar last shown for an action or error; dismissSnackbar closes it before most new
     * assignments, so undo bars do not stack.
     */
    Snackbar snackbar = null;
    /**
     * Per-instance guard so showShowcase runs its check once, although showMessageContent runs
     * after the cache load and again after every server load.
     */
    private boolean showcaseShown = false;

    public MessagesFragment() {
        // Registration happens in the constructor because the AndroidX result API requires it
        // before the fragment is created; registering later throws. Results arrive in
        // onComposeResult and onViewerResult.
        composeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onComposeResult);
        viewerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onViewerResult);
    }

    /**
     * Maps each message of messageList that is not yet shown to its folder index and its index
     * inside that folder's freshly grouped list, then returns the entry for toSearch, or null.
     * Example: with folders empty and messageList [A inbox status 1, B inbox status 0], A gets (0,
     * 0) and B gets (1, 0), so searching for B returns (1, 0) -> B. Grouping here uses local lists
     * and leaves the fields untouched.
     */
    final Map.Entry<IntPair, Message3> findPositionOf(final List<Message3> messageList, final Message3 toSearch) {
        final List<Message3> unreadMessages = new ArrayList<>(),
                inboxMessages = new ArrayList<>(),
                outboxMessages = new ArrayList<>(),
                archivedMessages = new ArrayList<>(),
                draftMessages = new ArrayList<>();
        Message3 last_m = null;

        for (Message3 m : messageList) {
            // Branch order decides the folder: the first substring match wins, status 1 in an
            // inbox folder means unread, and a folder string matching none of the five names is
            // left out.
            if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                unreadMessages.add(m);
            } else if (m.getFolder().contains("inbox")) {
                inboxMessages.add(m);
            } else if (m.getFolder().contains("archive")) {
                archivedMessages.add(m);
            } else if (m.getFolder().contains("outbox")) {
                outboxMessages.add(m);
            } else if (m.getFolder().contains("drafts")) {
                draftMessages.add(m);
            }
        }

        // The negative start values never reach the map: returnVal stays null until some message
        // gets a real position, and entries are only put for non-null values.
        int FPOS = -5, IPOS = -5;

        // All messages currently in the displayed folders, flattened for the shown-already check
        // below.
        final List<Message3> folderMessages = new ArrayList<>();

        for (FolderItem folder : folders) {
            folderMessages.addAll(folder.getMessageList());
        }

        Map<IntPair, Message3> messagePositions = new HashMap<>();

        for (Message3 m : messageList) {

            // Messages that are already shown fall back to the previous new one
            Message3 returnVal = last_m;

            TAG.concat("Title: " + m.getSubject() + " _ Folder: " + m.getFolder());

            boolean exists = false;

            // A message counts as shown only when both id and folder string match, so one moved
            // from inbox to archive on the server still gets a position.
            for (Message3 m2 : folderMessages) {
                if (m.getId() == m2.getId()) {

                    TAG.concat("Title: " + m2.getSubject() + " _ Folder: " + m2.getFolder());

                    if (m.getFolder().equals(m2.getFolder())) {
                        exists = true;
                    }
                }
            }

            if (!exists) {
                if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                    IPOS = unreadMessages.indexOf(m);
                    FPOS = 0;
                    returnVal = m;
                } else if (m.getFolder().contains("inbox")) {
                    IPOS = inboxMessages.indexOf(m);
                    FPOS = 1;
                    returnVal = m;
                } else if (m.getFolder().contains("outbox")) {
                    IPOS = outboxMessages.indexOf(m);
                    FPOS = 2;
                    returnVal = m;
                } else if (m.getFolder().contains("archive")) {
                    IPOS = archivedMessages.indexOf(m);
                    FPOS = 3;
                    returnVal = m;
                } else if (m.getFolder().contains("drafts")) {
                    IPOS = draftMessages.indexOf(m);
                    FPOS = 4;
                    returnVal = m;
                }
            }

            if (returnVal != null) {
                messagePositions.put(new IntPair(FPOS, IPOS), returnVal);
            }

            last_m = returnVal;
        }

        // containsValue tests with Message3.equals; the loop then picks the entry by id, and any
        // exception while comparing is printed and the loop goes on.
        if (messagePositions.containsValue(toSearch)) {
            for (Map.Entry<IntPair, Message3> entry : messagePositions.entrySet()) {
                try {
                    if (entry.getValue().getId() == toSearch.getId()) {
                        return entry;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TAG.concat("MSGERR: " + new Gson().toJson(entry.getValue() + ", toSearch: " + new Gson().toJson(toSearch)));
                }
            }
        }
        return null;
    }

    /**
     * Full-screen error path, used when the cache holds no messages: list and compose button are
     * hidden, the spinner stops and SessionDialogs fills errorCard, with ArchiveActionListener
     * handling its action. Does nothing once the fragment is detached.
     */
    private void showError(HashMap<String, String> error) {
        if (getActivity() == null) {
            return;
        }
        TAG.concat(new Gson().toJson(error));
        loadingCard.setVisibility(View.GONE);
        composeButton.setVisibility(View.GONE);
        messagesRecyclerView.setVisibility(View.GONE);

        refreshLayout.setRefreshing(false);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorCard, error, new ArchiveActionListener(this));
    }

    /**
     * Error path used while cached messages are on screen: the list stays visible and
     * SessionDialogs offers a timed retry, answered through DeleteActionListener.
     */
    private void showErrorDialog(HashMap<String, String> error) {
        if (getActivity() == null) {
            return;
        }
        refreshLayout.setRefreshing(false);

        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), error, new DeleteActionListener(this));
    }

    /**
     * Reveals the list after a load; the compose button stays hidden for child accounts, as in
     * onViewCreated.
     */
    private void showMessageList() {
        if (getActivity() == null) {
            return;
        }

        errorCard.setVisibility(View.GONE);
        composeButton.setVisibility(accountManager.isChildAccount(account) ? View.GONE : View.VISIBLE);
        loadingCard.setVisibility(View.GONE);
        messagesRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Drafts reopen in the composer, all other folders open the viewer; both get the position as
     * "folder_row", e.g. folder 1 row 3 becomes "1_3", which the result handlers split on '_' to
     * find the row again. Only an exact "drafts" folder string takes the composer path, while
     * grouping matches folders by substring.
     */
    @Override
    public void onMessageClicked(@NonNull Message3 message, int folderIndex, int inFolderIndex) {
        if (message.getFolder().equals("drafts")) {
            Intent intent = new Intent(getContext(), ComposeMessageActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("draft", true);
            intent.putExtra("position", folderIndex + "_" + inFolderIndex);
            intent.putExtra("wilmaUser", credentials.toFormRole());
            composeLauncher.launch(intent);
        } else {
            Intent intent = new Intent(getContext(), MessageViewer.class);
            intent.putExtra("message", message);
            intent.putExtra("position", folderIndex + "_" + inFolderIndex);
            intent.putExtra("me", credentials.toFormRole());
            viewerLauncher.launch(intent);
            // Recorded after launch so the receiver ignores a broadcast for this message;
            // onViewerResult resets it on RESULT_OK.
            lastOpenedMessageId = message.getId();
        }
    }

    @Override
    public void onMessageSelected(int folderIndex, int inFolderIndex, Message3 message) {
        updateSelectionTitle();
    }

    @Override
    public void onMessageDeselected(int folderIndex, int inFolderIndex, Message3 message) {
        updateSelectionTitle();
    }

    @Override
    public void onFolderSelectionAdded(int inFolderIndex, FolderItem folder) {
        updateSelectionTitle();
    }

    @Override
    public void onFolderSelectionRemoved(int inFolderIndex, FolderItem folder) {
        updateSelectionTitle();
    }

    /**
     * Starts the contextual action bar with MessageActionModeCallback; updateSelectionTitle then
     * writes the selection count into it.
     */
    @Override
    public void onSelectionStarted(int folderIndex, int inFolderIndex, Message3 message) {
        ActionMode.Callback actionCallback = new MessageActionModeCallback(this);
        actionMode = getActivity().startActionMode(actionCallback);
    }

    @Override
    public void onSelectionFinished() {
        // Clearing the field after finish stops updateSelectionTitle from writing to a finished
        // mode.
        actionMode.finish();
        actionMode = null;
    }

    /**
     * Stores the refreshed auth state on the current account first, then repeats signIn with the
     * callback saved by the previous signIn call.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState newState) {
        accountManager.setAuthState(accountManager.getCurrentAccount(), newState);
        signIn(signInCallback);
    }

    /**
     * After the inherited handling, offers a retry for the account that is current at the time of
     * the error.
     */
    @Override
    public void showAuthError(final AuthorizationException error, final HashMap<String, String> exception) {
        super.showAuthError(error, exception);
        final SchoolAccount account = accountManager.getCurrentAccount();

        SessionDialogs.showRetryDialog(requireActivity(), exception, new DialogActionListener(this, account));
    }

    /**
     * Opens a blank composer with a scene transition; its result comes back through
     * onComposeResult like draft edits do.
     */
    private void onComposeClicked(View view) {
        Intent i = new Intent(getActivity(), ComposeMessageActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
        composeLauncher.launch(i, options);
    }

    /**
     * Entry point for a full reload: cache first, then the server when a network is available.
     */
    final void loadMessages() {
        loadMessagesAsync(account);
    }

    /**
     * Reloads the list with the given login data (stored in the account), which replaces
     * credentials for this and all later requests: the cache first, then the server.
     */
    final void loadWithCredentials(ChildProfile profile) {
        // Assigned before loading because loadMessagesInBackground and refreshMessages read the
        // field, not a parameter.
        credentials = profile;
        loadMessagesAsync(account);
    }

    /**
     * Newest first: b is compared with a, so with timestamps 100 and 200 the message at 200 sorts
     * before the one at 100.
     */
    private static int compareByDateDesc(final Message3 a, final Message3 b) {
        return b.getTimeStamp().compareTo(a.getTimeStamp());
    }

    /**
     * Writes the whole list to the cache for this account and profile; any exception is printed
     * and dropped, so a failed write leaves the screen unchanged. Runs on a worker thread through
     * archiveMessagesAsync.
     */
    private void archiveMessages(final List<Message3> messages, @NonNull final SchoolAccount account) {
        try {
            messageRepository.saveMessages(messages, account, credentials);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates one cached message; the archive path passes a copy with folder "archive" and the
     * undo path the original, so the cache follows the folder change.
     */
    private void archiveMessage(final Message3 message, @NonNull final SchoolAccount account) {
        messageRepository.updateMessage(message, account, credentials);
    }

    /**
     * Shows the loading card, then starts a new single-thread executor for the cache read; the
     * handler bound to the main looper lets the worker post the UI work back. Returns at once when
     * the fragment has no context.
     */
    private void loadMessagesAsync(@NonNull final SchoolAccount account) {
        if (getContext() == null) {
            return;
        }
        showLoading();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> loadMessagesInBackground(account, handler));
        this.executor = executor;
    }

    /**
     * A failed cache read leaves an empty list, so five empty folders are shown before the network
     * refresh. Only the cache read runs on this executor thread; regrouping and the view update are
     * posted to the main looper, where the adapter reads the lists.
     */
    private void loadMessagesInBackground(@NonNull final SchoolAccount account, final Handler handler) {

        List<Message3> messages = new ArrayList<>();
        try {
            messages = messageRepository.getMessages(account, credentials);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied to a final local so the posted lambda can capture it.
        final List<Message3> cached = messages;
        handler.post(() -> {
            // Grouping calls getString, hence the context check; refreshMessageView repeats the
            // check itself.
            if (getContext() != null) {
                folders.clear();
                folders.addAll(groupMessagesByFolder(cached));
            }
            refreshMessageView();
        });
    }

    /**
     * Hands the regrouped folders to the adapter and shows them, then fetches from the server only
     * when a network is available, so offline the cached folders stay as the final state.
     */
    private void refreshMessageView() {
        if (getContext() == null) {
            return;
        }
        messageAdapter.setFolders(folders, true);
        showMessageList();
        showMessageContent();

        if (NetworkUtils.isNetworkAvailable(getContext())) {
            refreshMessages();
        }
    }

    /**
     * Checks the unread backing list, which reflects the latest grouping or search filter, and
     * shows a short note when it is empty. Otherwise shows an indeterminate progress dialog and
     * asks the server to mark all read; ReadMarkCallback receives the dialog to finish the flow.
     */
    final void markAllRead() {
        if (unreadMessages.isEmpty()) {
            dismissSnackbar();
            snackbar = AppUtils.showSnackbar(getView(), getString(R.string.wilma_no_unread_messages_to_mr), 2500);
            return;
        }

        final FragmentDialog.Builder builder = new FragmentDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mark_all_read));
        builder.setMessage(getString(R.string.marking_read_desc));
        builder.setProgressVisible(true);
        final FragmentDialog dialog = builder.build().show();
        //noinspection ConstantConditions
        if (dialog != null) {
            dialog.getProgressBar().setIndeterminate(true);
        }

        messageApi.markAllMessagesRead(new ReadMarkCallback(this, dialog), credentials.getWilmaServerUrl(), credentials.getCookies(),
                credentials.toFormRole());
    }


    /**
     * Returns a new instance of this fragment.
     */
    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        return fragment;
    }

    /**
     * Passes a role through the arguments; onCreate reads it, and onSwiped uses its form key for
     * delete requests in place of the profile's.
     */
    public static MessagesFragment newInstanceWithRole(Role wilmaRole) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("wilmaRole", wilmaRole);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Refills the five shared backing lists from messageList and wraps them in new FolderItems in
     * the fixed folder order. Only unread is sorted, newest first; the other folders keep the
     * input order, and messages whose folder matches no name are dropped. Because the lists are
     * shared, FolderItems still held by the adapter change as soon as they are cleared.
     */
    final List<FolderItem> groupMessagesByFolder(final List<Message3> messageList) {
        final List<FolderItem> folders = new ArrayList<>();

        unreadMessages.clear();
        inboxMessages.clear();
        outboxMessages.clear();
        archivedMessages.clear();
        draftMessages.clear();

        for (Message3 m : messageList) {
            if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                unreadMessages.add(m);
            } else if (m.getFolder().contains("inbox")) {
                inboxMessages.add(m);
            } else if (m.getFolder().contains("outbox")) {
                outboxMessages.add(m);
            } else if (m.getFolder().contains("archive")) {
                archivedMessages.add(m);
            } else if (m.getFolder().contains("drafts")) {
                draftMessages.add(m);
            }
        }

        Collections.sort(unreadMessages, (a, b) -> compareByDateDesc(a, b));

        // The order of these adds fixes the folder indices that every hard-coded index in this
        // class relies on.
        folders.add(new FolderItem(R.drawable.ic_wilma_unread_message, getString(R.string.wilma_unread), unreadMessages, true));
        folders.add(new FolderItem(R.drawable.ic_wilma_inbox, getString(R.string.wilma_inbox), inboxMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_outbox, getString(R.string.wilma_outbox), outboxMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_archive, getString(R.string.wilma_archive), archivedMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_drafts, getString(R.string.wilma_drafts), draftMessages));

        return folders;
    }

    /**
     * Same grouping as groupMessagesByFolder, restricted to messages whose subject or sender
     * contains the query, ignoring case: query "exam" keeps a message with subject "Exam week".
     * Messages without a subject are skipped, and a null query matches nothing, giving five empty
     * folders. Unread is not re-sorted here, so it keeps the order of allMessages.
     */
    private List<FolderItem> filterMessages(final List<Message3> messageList, final String query) {
        final List<FolderItem> folders = new ArrayList<>();

        unreadMessages.clear();
        inboxMessages.clear();
        outboxMessages.clear();
        archivedMessages.clear();
        draftMessages.clear();

        for (Message3 m : messageList) {
            if (m.getSubject() != null && query != null) {
                if (m.getSubject().toLowerCase().contains(query.toLowerCase()) || m.getSender().toLowerCase().contains(query.toLowerCase())) {
                    if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                        unreadMessages.add(m);
                    } else if (m.getFolder().contains("inbox")) {
                        inboxMessages.add(m);
                    } else if (m.getFolder().contains("outbox")) {
                        outboxMessages.add(m);
                    } else if (m.getFolder().contains("archive")) {
                        archivedMessages.add(m);
                    } else if (m.getFolder().contains("drafts")) {
                        draftMessages.add(m);
                    }
                }
            }
        }

        folders.add(new FolderItem(R.drawable.ic_wilma_unread_message, getString(R.string.wilma_unread), unreadMessages, true));
        folders.add(new FolderItem(R.drawable.ic_wilma_inbox, getString(R.string.wilma_inbox), inboxMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_outbox, getString(R.string.wilma_outbox), outboxMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_archive, getString(R.string.wilma_archive), archivedMessages));
        folders.add(new FolderItem(R.drawable.ic_wilma_drafts, getString(R.string.wilma_drafts), draftMessages));

        return folders;
    }

    /**
     * Applies the composer's outcome to the folders without reloading. RESULT_OK with a sent
     * message prepends it to outbox (index 2); DEFAULT_TYPE_FIFTEEN with a saved draft prepends it
     * to drafts; DEFAULT_TYPE_SIXTEEN moves an opened draft from its encoded position to the top
     * of outbox. A forwarded message is handled after any of these.
     */
    private void onComposeResult(@NonNull ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        TAG.concat("Result: " + resultCode);
        // Check if it was a compose 'sending' or 'saving as draft' or 'forwarding' event
        if (resultCode == Activity.RESULT_OK) {
            // Add the item to 'outbox'
            if (data.hasExtra("outboxmessage")) {
                Message3 message = (Message3) data.getSerializableExtra("outboxmessage");
                folders.get(2).getMessageList().add(0, message);
                messageAdapter.notifyMessageInserted(2, 0);
                messageAdapter.notifyFolderChanged(2);
            }
        } else if (resultCode == Message3.DEFAULT_TYPE_FIFTEEN) {
            if (data.hasExtra("draftmessage")) {
                Message3 message = (Message3) data.getSerializableExtra("draftmessage");

                message.getSubject();

                // Get drafts position
                int draftsPosition = folders.size() - 1;
                folders.get(draftsPosition).getMessageList().add(0, message);
                // Inserting the message
                messageAdapter.notifyMessageInserted(draftsPosition, 0);
                messageAdapter.notifyFolderChanged(draftsPosition);
            }
        } else if (resultCode == Message3.DEFAULT_TYPE_SIXTEEN) {
            // Splits the position built in onMessageClicked: "4_2" gives folder 4, row 2.
            String pos = data.getStringExtra("position");
            int folderPosition = Integer.parseInt(pos.split("_")[0]);
            int messagePosition = Integer.parseInt(pos.split("_")[1]);

            Message3 message = (Message3) data.getSerializableExtra("outboxmessage");
            folders.get(folderPosition).getMessageList().remove(messagePosition);
            folders.get(2).getMessageList().add(0, message);
            messageAdapter.notifyMessageRemoved(folderPosition, messagePosition);
            messageAdapter.notifyMessageInserted(2, 0);
            messageAdapter.notifyFolderChanged(folderPosition);
            messageAdapter.notifyFolderChanged(2);
        }
        // Forwarded messages go straight into the outbox backing list, the list folder 2 was built
        // on, so notifying folder 2 row 0 matches the change.
        if (data != null) {
            if (data.hasExtra("forwardmessage")) {
                Message3 message = (Message3) data.getSerializableExtra("forwardmessage");
                outboxMessages.add(0, message);
                messageAdapter.notifyMessageInserted(2, 0);
                messageAdapter.notifyFolderChanged(2);
            }
        }
    }

    /**
     * Applies the viewer's outcome. RESULT_OK means the message was opened: an unread one gets
     * status 0 and moves from its position to the top of inbox, unless inbox already holds that
     * id. DEFAULT_TYPE_SEVEN means it was deleted: it leaves its folder, and a seven-second
     * snackbar offers undo through undoDelete. A forwarded message is prepended to outbox in both
     * cases.
     */
    private void onViewerResult(@NonNull ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        // Check if it was a compose 'replying' or 'forwarding' event
        if (resultCode == Activity.RESULT_OK) {
            // Add the item to 'outbox' if needed
            lastOpenedMessageId = -1;
            String pos = data.getStringExtra("position");

            // A missing or malformed position or a stale index throws inside this block; the
            // exception is printed and the forward handling below still runs.
            try {
                // The Folder we want to open
                int folderPosition = Integer.parseInt(pos.split("_")[0]);
                // the message
                int messagePosition = Integer.parseInt(pos.split("_")[1]);

                // Change status OPENED
                Message3 message = folders.get(folderPosition).getMessageList().get(messagePosition);
                // Only unread messages move; a read message opened from any folder stays where it
                // was.
                if (message.getStatus() == 1) {
                    // Update status in 'adapted list'
                    message.withStatus(0);
                    // Delete the old message from its folder
                    folders.get(folderPosition).getMessageList().remove(messagePosition);

                    boolean exists = false;
                    // check if the message already exists in inbox
                    for (int i = 0; i < folders.get(1).getMessageList().size(); i++) {
                        if (message.getId() == folders.get(1).getMessageList().get(i).getId()) {
                            exists = true;
                        }
                    }

                    // The removal is notified before the inbox insert, and the insert is skipped
                    // when inbox already has the id, so a duplicate ends with just the removal.
                    messageAdapter.notifyMessageRemoved(folderPosition, messagePosition);

                    if (!exists) {
                        folders.get(1).getMessageList().add(0, message);
                        messageAdapter.notifyMessageInserted(1, 0);
                    }

                    messageAdapter.notifyFolderChanged(folderPosition);
                    messageAdapter.notifyFolderChanged(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (data.hasExtra("forwardmessage")) {
                Message3 message = (Message3) data.getSerializableExtra("forwardmessage");
                outboxMessages.add(0, message);
                messageAdapter.notifyMessageInserted(2, 0);
                messageAdapter.notifyFolderChanged(2);
            }
        } else if (resultCode == Message3.DEFAULT_TYPE_SEVEN) {

            String pos = data.getStringExtra("position");
            int folderPosition = Integer.parseInt(pos.split("_")[0]);
            int messagePosition = Integer.parseInt(pos.split("_")[1]);

            // Kept so the undo action can put the same object back at the same row.
            Message3 deleted_message = folders.get(folderPosition).getMessageList().get(messagePosition);

            // Passed to restoreMessage by the undo action to reverse the server delete.
            final String delete_token = data.getStringExtra("deletetoken");

            // Delete the old message from its folder
            folders.get(folderPosition).getMessageList().remove(messagePosition);

            messageAdapter.notifyMessageRemoved(folderPosition, messagePosition);
            messageAdapter.notifyFolderChanged(folderPosition);

            String groupJson = new Gson().toJson(folders.get(folderPosition));

            dismissSnackbar();
            // Snackbar.make accepts a duration in milliseconds, so the undo bar stays 7000 ms; the
            // action captures positions, message and token as they are now.
            snackbar = Snackbar.make(getView(), getString(R.string.wilma_message_deleted), 7000)
                    .setAction(getString(R.string.wilma_undo), view -> undoDelete(folderPosition, messagePosition, deleted_message, delete_token, view));
            snackbar.show();
            messageAdapter.notifyDataSetChanged();

            if (data.hasExtra("forwardmessage")) {
                Message3 message = (Message3) data.getSerializableExtra("forwardmessage");
                folders.get(2).getMessageList().add(0, message);
                messageAdapter.notifyMessageInserted(2, 0);
                messageAdapter.notifyFolderChanged(2);
            }
        }
    }

    /**
     * Undo for a delete made in the viewer: puts the message back at its old row right away, then
     * asks the server to restore it with the token. On error the row at that index is removed
     * again and the server's "cause" text is shown; on success only a confirmation snackbar
     * follows. The row index assumes the folder has not changed since the delete.
     */
    private void undoDelete(final int folderPosition, final int messagePosition, final Message3 deleted_message, final String delete_token, View view) {
        folders.get(folderPosition).getMessageList().add(messagePosition, deleted_message);
        messageAdapter.notifyMessageInserted(folderPosition, messagePosition);
        messageAdapter.notifyFolderChanged(folderPosition);

        messageApi.restoreMessage(new WilmaClient2.DataListener() {
            @Override
            public void onMessageArchived(int requestCode) {

            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

            }

            @Override
            public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

            }

            @Override
            public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

            }

            @Override
            public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

            }

            @Override
            public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {

            }

            @Override
            public void onError(HashMap<String, String> error, int requestCode) {
                folders.get(folderPosition).getMessageList().remove(messagePosition);
                messageAdapter.notifyMessageRemoved(folderPosition, messagePosition);
                messageAdapter.notifyFolderChanged(folderPosition);
                dismissSnackbar();
                snackbar = AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), error.get("cause"), 2500);
            }

            @Override
            public void onMessageSent(int studentID) {

            }

            @Override
            public void onMessageUnarchived(int studentID) {

            }

            @Override
            public void onMessageLoaded(Message3 messageObject, int requestCode) {

            }

            @Override
            public void onFilesLoaded(List<FileInfo> files, int requestCode) {

            }

            @Override
            public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

            }

            @Override
            public void onMessageRestored(int requestCode, boolean shouldReset) {
                dismissSnackbar();
                snackbar = AppUtils.showSnackbar(getView(), getString(R.string.message_recovered), 2500);
            }

            @Override
            public void onMessagesMarkedRead(int requestCode) {

            }
        }, delete_token);
    }

    /**
     * Leaves search mode: regroups from allMessages, clears the filter flag and collapses every
     * folder, then expands unread (index 0).
     */
    public void resetMessageList() {
        folders.clear();
        folders.addAll(groupMessagesByFolder(allMessages));
        messageAdapter.notifyDataSetChanged();
        messageAdapter.setFiltered(false);
        messageAdapter.collapseAllParents();
        messageAdapter.expandParent(0);
    }

    /**
     * Replaces the folder contents with the matches for query from allMessages and marks the
     * adapter as filtered; resetMessageList reverses this.
     */
    private void applySearchFilter(String query) {
        folders.clear();
        folders.addAll(filterMessages(allMessages, query));
        messageAdapter.setFiltered(true);
    }

    /**
     * Reads the optional role set by newInstanceWithRole and requests an options menu so search
     * and mark-all-read appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            TAG.concat("messagepagecontainsrole: " + getArguments().containsKey("wilmaRole"));
            if (getArguments().containsKey("wilmaRole")) {
                wilmaRole = getArguments().getParcelable("wilmaRole");
            }
        }
        setHasOptionsMenu(true);
    }

    /**
     * Wires the search action: every keystroke and every submit rebuild the folders through
     * applySearchFilter, and closing the search restores them through onSearchClosed.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);

        MenuItem searchItem = menu.findItem(R.id.messages_search);
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        if (null != searchItem) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setQueryHint(getString(R.string.wilma_search_messages));
        searchView.setOnCloseListener(this::onSearchClosed);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchFilter(newText);
                // Returning false leaves the SearchView its default handling, such as showing
                // suggestions or running the search intent.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchFilter(query);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing and dismissing
     * the field.
     */
    private boolean onSearchClosed() {
        resetMessageList();
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    /**
     * Unregisters the new-message receiver and stops the last stored executor, giving running work
     * two seconds before shutdownNow interrupts it. The shutdown is skipped only for an executor
     * that is both shut down and terminated.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (messageReceiver != null && localBroadcastManager.isRegistered(messageReceiver)) {
            localBroadcastManager.unregister(messageReceiver);
        }

        if (executor != null && (!executor.isTerminated() || !executor.isShutdown())) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only mark-all-read is handled here; every item is still passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int k = item.getItemId();
        if (k == R.id.messages_markallread) {
            markAllRead();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records whether a load was under way, shown by the loading card or the refresh spinner, then
     * cancels the client's requests; onResume uses the flag to ask again. A null loadingCard means
     * the view was never built, so nothing is remembered.
     */
    @Override
    public void onPause() {
        reloadOnResume = loadingCard != null && (loadingCard.getVisibility() == View.VISIBLE || refreshLayout.isRefreshing());
        if (messageApi != null) {
            messageApi.cancelRequests();
        }
        super.onPause();
    }

    /**
     * Restarts a load cancelled by onPause with a server fetch, not a cache read; it needs
     * messageApi and credentials from onViewCreated, and the flag is cleared so one pause leads to
     * at most one retry.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume && messageApi != null && credentials != null) {
            reloadOnResume = false;
            refreshMessages();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("currentItemSelected", R.id.nav_messages);
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters: a receiver from an earlier view is unregistered before a new registry
     * replaces the old one; client, repository and adapter exist before swipe handling and the
     * receiver, which both use the adapter; loadMessages runs last because it needs views, account
     * and repository.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (messageReceiver != null && localBroadcastManager.isRegistered(messageReceiver)) {
            localBroadcastManager.unregister(messageReceiver);
        }
        localBroadcastManager = new ReceiverRegistry(getContext());
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(R.string.wilma_messages);

        loadingCard = view.findViewById(R.id.wilmaMessagesProgressbar);
        messagesRecyclerView = view.findViewById(R.id.messagesRecyclerView);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        loadingCard.setVisibility(View.VISIBLE);
        contentCard = view.findViewById(R.id.content);
        errorCard = view.findViewById(R.id.errorLayout);
        composeButton = view.findViewById(R.id.composeMessage);
        messageApi = WilmaClient2.getInstance(getContext());
        accountManager = AccountRepository.getInstance(getContext());
        credentials = accountManager.getMergedCurrentProfile();
        account = accountManager.getCurrentAccount();
        messageRepository = new MessageRepository(getContext());
        composeButton.setOnClickListener(this::onComposeClicked);

        // One column with 5 dp spacing on every edge; see GridSpacingItemDecoration.
        messagesRecyclerView.addItemDecoration(new MessagesFragment.GridSpacingItemDecoration(1, dpToPx(), true));
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        messagesRecyclerView.setLayoutManager(mLayoutManager);
        messagesRecyclerView.setVisibility(View.VISIBLE);
        // The adapter gets the folders list itself, so later clear and addAll calls change what it
        // holds; notifications or setFolders still have to follow each change.
        messageAdapter = new GroupedMessageAdapter(folders, credentials);
        messageAdapter.setListener(this);
        messagesRecyclerView.setAdapter(messageAdapter);

        refreshLayout.setOnRefreshListener(this::refreshMessages);

        composeButton.setVisibility(accountManager.isChildAccount(account) ? View.GONE : View.VISIBLE);
        setupSwipeActions();
        registerReceiver();
        if (ThemeUtils.isDarkMode(getContext())) {
            ((LinearLayout) view.findViewById(R.id.linearLayout2)).setBackground(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.wilma_gradient_dark, getContext().getTheme()));
        }
        loadMessages();
    }

    /**
     * Converts 5 dp to whole pixels for the current density, rounding to nearest: density 2.0
     * gives 10 px, density 2.625 gives 13.125, which rounds to 13.
     */
    private int dpToPx() {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));
    }

    /**
     * Listens for the local new-message broadcast and prepends the message to unread (folder 0),
     * except the one currently open in the viewer.
     */
    private void registerReceiver() {
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("message")) {
                    Message3 message = (Message3) intent.getSerializableExtra("message");
                    if (lastOpenedMessageId != message.getId()) {
                        // New messages go to unread folder
                        folders.get(0).getMessageList().add(0, message);
                        messageAdapter.notifyMessageInserted(0, 0);
                        messageAdapter.notifyFolderChanged(0);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        localBroadcastManager.register(messageReceiver, filter);
    }

    /**
     * Swipes left delete and right archive or unarchive; the 12 passed equals ItemTouchHelper.LEFT
     * (4) plus RIGHT (8), the two directions onSwiped handles. Rows of view type 0 report no swipe
     * directions and cannot be swiped.
     */
    private void setupSwipeActions() {
        SwipeActionCallback swipeHandler = new SwipeActionCallback(0, 12, getContext(), messageAdapter) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                TAG.concat("Dir: " + direction);

                MessagesFragment.this.onSwiped(viewHolder, direction);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                TAG.concat(String.valueOf(viewHolder.getItemViewType()));
                if (viewHolder.getItemViewType() == 0) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        new ItemTouchHelper(swipeHandler).attachToRecyclerView(messagesRecyclerView);
    }

    /**
     * Finds the swiped message by comparing message ids with the row view's id across all folders,
     * then acts on the server before changing the cache. Left deletes every match found; right
     * archives or unarchives only the first match and returns. Within a folder, the index used is
     * that of the last matching row.
     */
    private void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
        if (swipeDir == ItemTouchHelper.LEFT) {
            TAG.concat("swiped: " + viewHolder.itemView.getId() + " - " + messageAdapter.getItemViewType(viewHolder.getAdapterPosition()) + " - " + viewHolder.getItemViewType() + " - " + viewHolder.getItemViewType());
            for (FolderItem localFolder : messageAdapter.getFolders()) {
                int FPOS = messageAdapter.getFolders().indexOf(localFolder);

                List<Message3> justDeleted = new ArrayList<>();
                int IPOS = 0;

                for (Message3 message : localFolder.getMessageList()) {
                    if (message.getId() == viewHolder.itemView.getId()) {
                        justDeleted.add(message);
                        IPOS = localFolder.getMessageList().indexOf(message);
                    }
                }

                for (final Message3 deletedm : justDeleted) {
                    // A role passed to newInstanceWithRole overrides the profile's form key for
                    // the delete request.
                    FormRole role = credentials.toFormRole();
                    role.setFormKey(wilmaRole != null ? wilmaRole.getFormKey() : role.getFormKey());

                    final int finalIPOS = IPOS;

                    // Nothing is removed locally until the server confirms; on error the folder is
                    // only re-notified, with no row removed, and the error goes to the full screen
                    // or a dialog depending on the cache count.
                    messageApi.deleteMessages(new WilmaClient2.UndoCallbacks() {
                        @Override
                        public void onError(HashMap<String, String> error, int requestCode) {
                            messageAdapter.notifyFolderChanged(FPOS);
                            TAG.concat(new Gson().toJson(error));
                            if (messageRepository.getMessageCount(account, credentials) < 1) {
                                showError(error);
                            } else {
                                showErrorDialog(error);
                            }
                        }

                        @Override
                        public void onMessageDeleted(int requestCode, final String deleteToken) {
                            // On success the cache delete is started first, then the row leaves
                            // its folder; the undo bar lasts 6500 ms and restores through the
                            // token the server returned.
                            deleteMessageAsync(deletedm, account);
                            localFolder.getMessageList().remove(deletedm);
                            messageAdapter.notifyMessageRemoved(FPOS, finalIPOS);
                            messageAdapter.notifyFolderChanged(FPOS);

                            snackbar = Snackbar.make(getView(), getString(R.string.wilma_message_deleted), 6500)
                                    .setAction(getString(R.string.wilma_undo), view -> {
                                        messageApi.restoreMessage(new WilmaClient2.DataListener() {
                                            @Override
                                            public void onMessageArchived(int requestCode) {

                                            }

                                            @Override
                                            public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

                                            }

                                            @Override
                                            public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

                                            }

                                            @Override
                                            public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

                                            }

                                            @Override
                                            public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

                                            }

                                            @Override
                                            public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

                                            }

                                            @Override
                                            public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {

                                            }

                                            @Override
                                            public void onError(HashMap<String, String> error, int requestCode) {
                                                messageAdapter.notifyFolderChanged(FPOS);
                                                if (messageRepository.getMessageCount(account, credentials) < 1) {
                                                    showError(error);
                                                } else {
                                                    showErrorDialog(error);
                                                }
                                            }

                                            @Override
                                            public void onMessageSent(int studentID) {

                                            }

                                            @Override
                                            public void onMessageUnarchived(int studentID) {

                                            }

                                            @Override
                                            public void onMessageLoaded(Message3 messageObject, int requestCode) {

                                            }

                                            @Override
                                            public void onFilesLoaded(List<FileInfo> files, int requestCode) {

                                            }

                                            @Override
                                            public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

                                            }

                                            @Override
                                            public void onMessageRestored(int requestCode, boolean shouldReset) {
                                                // Restore puts the message back into the cache and
                                                // at its old row; the row index is the one computed
                                                // at swipe time.
                                                recoverMessageAsync(deletedm, account);
                                                localFolder.getMessageList().add(finalIPOS, deletedm);
                                                messageAdapter.notifyMessageInserted(FPOS, finalIPOS);
                                                messageAdapter.notifyFolderChanged(FPOS);
                                                dismissSnackbar();
                                                snackbar = AppUtils.showSnackbar(getView(), getString(R.string.message_recovered), 2500);
                                            }

                                            @Override
                                            public void onMessagesMarkedRead(int requestCode) {

                                            }
                                        }, deleteToken);

                                    });
                            snackbar.show();
                        }
                    }, credentials.getWilmaServerUrl(), credentials.getCookies(), Arrays.asList(deletedm), role);
                }

            }
        } else if (swipeDir == ItemTouchHelper.RIGHT) {
            for (FolderItem localFolder : messageAdapter.getFolders()) {
                int FPOS = messageAdapter.getFolders().indexOf(localFolder);

                List<Message3> archived = new ArrayList<>();
                int IPOS = 0;

                for (Message3 message : localFolder.getMessageList()) {
                    if (message.getId() == viewHolder.itemView.getId()) {
                        archived.add(message);
                        IPOS = localFolder.getMessageList().indexOf(message);
                    }
                }
                for (Message3 message : archived) {
                    // A message outside archive is archived; one already in archive is unarchived.
                    if (!message.getFolder().equals("archive")) {
                        // The message leaves its folder list before the server answers. onError
                        // puts it back at its old index before refreshing the two folders.
                        localFolder.getMessageList().remove(message);

                        // The archived entry is a copy with folder "archive", so the original
                        // keeps its old folder for the undo path.
                        Message3 copied = CustomerCopier.copy(message);
                        copied.setFolder("archive");

                        TAG.concat("FPOS: " + FPOS + " IPOS: " + IPOS);
                        final int finalFPOS = FPOS;
                        final int finalIPOS = IPOS;

                        messageApi.archiveMessage(new WilmaClient2.DataListener() {
                                          @Override
                                          public void onMessageArchived(int requestCode) {
                                              archiveMessageAsync(copied, account);
                                              // Archive is addressed as size() - 2, index 3 of
                                              // five folders; the copy goes to its top.
                                              messageAdapter.getFolders().get(messageAdapter.getFolders().size() - 2).getMessageList().add(0, copied);
                                              // The removal made before the request is only
                                              // notified now, together with the insert into
                                              // archive.
                                              messageAdapter.notifyMessageRemoved(FPOS, finalIPOS);
                                              messageAdapter.notifyMessageInserted(messageAdapter.getFolders().size() - 2, 0);
                                              messageAdapter.notifyFolderChanged(finalFPOS);
                                              messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                              dismissSnackbar();
                                              snackbar = Snackbar.make(getView(), getString(R.string.wilma_message_archived), 5000)
                                                      .setAction(getString(R.string.wilma_undo), view -> messageApi.unarchiveMessage(new WilmaClient2.DataListener() {
                                                          @Override
                                                          public void onMessageArchived(int requestCode) {

                                                          }

                                                          @Override
                                                          public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

                                                          }

                                                          @Override
                                                          public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

                                                          }

                                                          @Override
                                                          public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

                                                          }

                                                          @Override
                                                          public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

                                                          }

                                                          @Override
                                                          public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

                                                          }

                                                          @Override
                                                          public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {

                                                          }

                                                          @Override
                                                          public void onError(HashMap<String, String> error, int requestCode) {
                                                              messageAdapter.notifyFolderChanged(finalFPOS);
                                                              messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                                              // Show error message.
                                                              if (messageRepository.getMessageCount(account, credentials) < 1) {
                                                                  showError(error);
                                                              } else {
                                                                  showErrorDialog(error);
                                                              }
                                                          }

                                                          @Override
                                                          public void onMessageSent(int studentID) {

                                                          }

                                                          @Override
                                                          public void onMessageUnarchived(int studentID) {
                                                              // Undo success: the cache gets the original, whose
                                                              // folder is the pre-archive one, the top archive row
                                                              // is removed on the assumption that it is still the
                                                              // copy, and the original returns to its old row.
                                                              archiveMessageAsync(message, account);
                                                              messageAdapter.getFolders().get(messageAdapter.getFolders().size() - 2).getMessageList().remove(0);
                                                              localFolder.getMessageList().add(finalIPOS, message);
                                                              messageAdapter.notifyMessageInserted(finalFPOS, finalIPOS);
                                                              messageAdapter.notifyMessageRemoved(messageAdapter.getFolders().size() - 2, 0);
                                                              messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                                              messageAdapter.notifyFolderChanged(finalFPOS);
                                                              dismissSnackbar();
                                                              snackbar = AppUtils.showSnackbar(getView(), getString(R.string.message_archive_recovered), 2500);
                                                          }

                                                          @Override
                                                          public void onMessageLoaded(Message3 messageObject, int requestCode) {

                                                          }

                                                          @Override
                                                          public void onFilesLoaded(List<FileInfo> files, int requestCode) {

                                                          }

                                                          @Override
                                                          public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

                                                          }

                                                          @Override
                                                          public void onMessageRestored(int requestCode, boolean shouldReset) {

                                                          }

                                                          @Override
                                                          public void onMessagesMarkedRead(int requestCode) {

                                                          }
                                                      }, credentials.getWilmaServerUrl(), credentials.getCookies(), message, credentials.toFormRole()));
                                              snackbar.show();
                                          }

                                          @Override
                                          public void onMessagesMarkedRead(int requestCode) {

                                          }

                                          @Override
                                          public void onError(HashMap<String, String> error, int requestCode) {
                                              // Archive failure puts the message back at its old
                                              // index, so both folders hold what they held before;
                                              // the early removal was never notified, so only
                                              // folder refreshes follow.
                                              localFolder.getMessageList().add(finalIPOS, message);
                                              messageAdapter.notifyFolderChanged(finalFPOS);
                                              messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                              if (messageRepository.getMessageCount(account, credentials) < 1) {
                                                  showError(error);
                                              } else {
                                                  showErrorDialog(error);
                                              }
                                          }

                                          @Override
                                          public void onMessageLoaded(Message3 messageObject, int requestCode) {

                                          }

                                          @Override
                                          public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

                                          }

                                          @Override
                                          public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

                                          }

                                          @Override
                                          public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {

                                          }

                                          @Override
                                          public void onMessageRestored(int requestCode, boolean shouldReset) {

                                          }

                                          @Override
                                          public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

                                          }

                                          @Override
                                          public void onFilesLoaded(List<FileInfo> files, int requestCode) {

                                          }

                                          @Override
                                          public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

                                          }

                                          @Override
                                          public void onMessageSent(int studentID) {

                                          }

                                          @Override
                                          public void onMessageUnarchived(int studentID) {

                                          }

                                          @Override
                                          public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

                                          }

                                          @Override
                                          public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

                                          }
                                      },
                                credentials.getWilmaServerUrl(), credentials.getCookies(), message, credentials.toFormRole());
                        return;
                    } else {
                        // Unarchive: iPos is the row inside archive, removed only after the server
                        // confirms and the list has been fetched again.
                        final int finalFPOS = FPOS;
                        final int iPos = IPOS;
                        messageApi.unarchiveMessage(new WilmaClient2.DataListener() {
                            @Override
                            public void onMessageArchived(int requestCode) {

                            }

                            @Override
                            public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

                            }

                            @Override
                            public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

                            }

                            @Override
                            public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

                            }

                            @Override
                            public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

                            }

                            @Override
                            public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

                            }

                            @Override
                            public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {

                            }

                            @Override
                            public void onError(HashMap<String, String> error, int requestCode) {
                                messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                if (messageRepository.getMessageCount(account, credentials) < 1) {
                                    showError(error);
                                } else {
                                    showErrorDialog(error);
                                }
                            }

                            @Override
                            public void onMessageSent(int studentID) {

                            }

                            @Override
                            public void onMessageUnarchived(int studentID) {
                                // After the server unarchives, the whole list is fetched again to
                                // learn which folder and row the message now belongs in.
                                messageApi.getMessages(new WilmaClient2.DataListener() {
                                    @Override
                                    public void onMessageArchived(int requestCode) {

                                    }

                                    @Override
                                    public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

                                    }

                                    @Override
                                    public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

                                    }

                                    @Override
                                    public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

                                    }

                                    @Override
                                    public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

                                    }

                                    @Override
                                    public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

                                    }

                                    @Override
                                    public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {
                                        // The refetched list also refreshes the cache in the
                                        // background.
                                        archiveMessagesAsync(messages, account);
                                        final List<Message3> unreadMessages = new ArrayList<>(),
                                                inboxMessages = new ArrayList<>(),
                                                outboxMessages = new ArrayList<>(),
                                                archivedMessages = new ArrayList<>(),
                                                draftMessages = new ArrayList<>();
                                        Message3 last_m = null;

                                        // These local lists do not hold what their names say: read
                                        // inbox messages go to the one named outboxMessages and
                                        // outbox messages to inboxMessages. The index lookups
                                        // below use the same lists, so FPOS 1 still gets the index
                                        // among read inbox messages and FPOS 2 among outbox ones.
                                        for (Message3 m : messages) {
                                            if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                                                unreadMessages.add(m);
                                            } else if (m.getFolder().contains("inbox")) {
                                                outboxMessages.add(m);
                                            } else if (m.getFolder().contains("archive")) {
                                                archivedMessages.add(m);
                                            } else if (m.getFolder().contains("outbox")) {
                                                inboxMessages.add(m);
                                            } else if (m.getFolder().contains("drafts")) {
                                                draftMessages.add(m);
                                            }
                                        }
                                        final List<Message3> folderMessages = new ArrayList<>();

                                        for (FolderItem folder : folders) {
                                            folderMessages.addAll(folder.getMessageList());
                                        }

                                        int FPOS = -5, IPOS = -5;

                                        for (Message3 m : messages) {

                                            // Keep the unarchived message once it has been found
                                            Message3 returnVal = last_m;

                                            TAG.concat("Title: " + m.getSubject() + " _ Folder: " + m.getFolder());

                                            boolean exists = false;

                                            // The message is still shown in archive with folder
                                            // "archive"; its refetched copy has another folder, so
                                            // it is not treated as shown.
                                            for (Message3 m2 : folderMessages) {
                                                if (m.getId() == m2.getId()) {

                                                    TAG.concat("Title: " + m2.getSubject() + " _ Folder: " + m2.getFolder());

                                                    if (m.getFolder().equals(m2.getFolder())) {
                                                        exists = true;
                                                    }
                                                }
                                            }

                                            // Only the unarchived message can get a position;
                                            // every other message is passed over.
                                            if (!exists && m.getId() == message.getId()) {
                                                if (m.getFolder().contains("inbox") && m.getStatus() == 1) {
                                                    IPOS = unreadMessages.indexOf(m);
                                                    FPOS = 0;
                                                    returnVal = m;
                                                } else if (m.getFolder().contains("inbox")) {
                                                    IPOS = outboxMessages.indexOf(m);
                                                    FPOS = 1;
                                                    returnVal = m;
                                                } else if (m.getFolder().contains("outbox")) {
                                                    IPOS = inboxMessages.indexOf(m);
                                                    FPOS = 2;
                                                    returnVal = m;
                                                } else if (m.getFolder().contains("archive")) {
                                                    IPOS = archivedMessages.indexOf(m);
                                                    FPOS = 3;
                                                    returnVal = m;
                                                } else if (m.getFolder().contains("drafts")) {
                                                    IPOS = draftMessages.indexOf(m);
                                                    FPOS = 4;
                                                    returnVal = m;
                                                }
                                            }
                                            last_m = returnVal;
                                        }

                                        TAG.concat("FPOS: " + FPOS + " IPOS: " + IPOS);

                                        // The archive row goes first, at the index found at swipe
                                        // time.
                                        messageAdapter.getFolders().get(messageAdapter.getFolders().size() - 2).getMessageList().remove(iPos);
                                        messageAdapter.notifyMessageRemoved(messageAdapter.getFolders().size() - 2, iPos);
                                        messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                        // FPOS and IPOS are the position of the unarchived message
                                        // in the refetched list, when it is not already shown with
                                        // the same id and folder.
                                        if (FPOS >= 0) {
                                            // Clamps to the folder length: if the refetch puts the
                                            // message at row 5 of inbox while inbox shows 3 rows,
                                            // it is appended at row 3. When no position was found,
                                            // FPOS is still negative and nothing is inserted.
                                            IPOS = Math.min(IPOS, folders.get(FPOS).getMessageList().size());
                                            folders.get(FPOS).getMessageList().add(IPOS, last_m);
                                            messageAdapter.notifyMessageInserted(FPOS, IPOS);
                                            messageAdapter.notifyFolderChanged(FPOS);
                                        }
                                        dismissSnackbar();
                                        snackbar = AppUtils.showSnackbar(getView(), getString(R.string.wilma_message_unarchived), 2500);
                                    }

                                    @Override
                                    public void onError(HashMap<String, String> error, int requestCode) {
                                        messageAdapter.notifyFolderChanged(messageAdapter.getFolders().size() - 2);
                                        if (messageRepository.getMessageCount(account, credentials) < 1) {
                                            showError(error);
                                        } else {
                                            showErrorDialog(error);
                                        }
                                    }

                                    @Override
                                    public void onMessageSent(int studentID) {

                                    }

                                    @Override
                                    public void onMessageUnarchived(int studentID) {

                                    }

                                    @Override
                                    public void onMessageLoaded(Message3 messageObject, int requestCode) {

                                    }

                                    @Override
                                    public void onFilesLoaded(List<FileInfo> files, int requestCode) {

                                    }

                                    @Override
                                    public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

                                    }

                                    @Override
                                    public void onMessageRestored(int requestCode, boolean shouldReset) {

                                    }

                                    @Override
                                    public void onMessagesMarkedRead(int requestCode) {

                                    }
                                }, credentials.getWilmaServerUrl(), credentials.getCookies());
                            }

                            @Override
                            public void onMessageLoaded(Message3 messageObject, int requestCode) {

                            }

                            @Override
                            public void onFilesLoaded(List<FileInfo> files, int requestCode) {

                            }

                            @Override
                            public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

                            }

                            @Override
                            public void onMessageRestored(int requestCode, boolean shouldReset) {

                            }

                            @Override
                            public void onMessagesMarkedRead(int requestCode) {

                            }
                        }, credentials.getWilmaServerUrl(), credentials.getCookies(), message, credentials.toFormRole());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Server result for the main list: kept as allMessages for search, cached in the background,
     * regrouped and pushed to the adapter, then the spinner stops and the content is shown.
     */
    @Override
    public void onMessagesLoaded(List<Message3> messages, final String apiVersion, final int requestCode) {
        allMessages = messages;
        archiveMessagesAsync(messages, account);
        folders.clear();
        folders.addAll(groupMessagesByFolder(messages));
        messageAdapter.setFolders(folders, true);
        showMessageList();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        showMessageContent();
    }

    /**
     * The cache count picks the error style: with no cached messages the full-screen error
     * replaces the list; otherwise the list stays visible and a retry dialog appears.
     */
    @Override
    public void onError(HashMap<String, String> error, final int requestCode) {
        if (messageRepository.getMessageCount(account, credentials) < 1) {
            showError(error);
        } else {
            showErrorDialog(error);
        }
    }

    /**
     * refreshMessages passes this fragment as the listener for getMessages, whose results land in
     * onMessagesLoaded or onError; the remaining callbacks of the interface are kept empty here.
     */
    @Override
    public void onMessageUnarchived(int requestCode) {

    }

    @Override
    public void onMessageSent(int requestCode) {

    }

    @Override
    public void onMessageArchived(final int requestCode) {

    }

    @Override
    public void onMessageRestored(int requestCode, boolean shouldReset) {

    }

    @Override
    public void onMessagesMarkedRead(int requestCode) {

    }

    @Override
    public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

    }

    @Override
    public void onMessageLoaded(Message3 messageObject, int requestCode) {

    }

    @Override
    public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

    }

    @Override
    public void onFilesLoaded(List<FileInfo> files, int requestCode) {

    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

    }

    @Override
    public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

    }

    @Override
    public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

    }

    /**
     * Saves the callback for onTokensReady, shows a non-cancelable progress sheet and lets
     * LoginCallback check the account's session with that sheet and callback.
     */
    final void signIn(final SignInCallback callback) {
        signInCallback = callback;
        SheetDialog.Builder loginError = new SheetDialog.Builder(getActivity());
        SheetDialog.Builder builder = new SheetDialog.Builder(getActivity())
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));
        SheetDialog dialog = loginError.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        accountManager.checkSession(account, new LoginCallback(this, callback, dialog));
    }

    /**
     * With an empty cache the full loading card is shown, otherwise just the pull-to-refresh
     * spinner, so cached messages stay visible; the answer arrives in onMessagesLoaded or onError.
     */
    final void refreshMessages() {
        if (messageRepository.getMessageCount(account, credentials) < 1) {
            showLoading();
        } else {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
        }
        messageApi.getMessages(this, credentials.getWilmaServerUrl(), credentials.getCookies());
    }

    /**
     * Each call gets its own single-thread executor and replaces the stored one.
     */
    final void archiveMessagesAsync(final List<Message3> messages, @NonNull final SchoolAccount account) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> archiveMessages(messages, account));
        this.executor = executor;
    }

    /**
     * Single-message variant, used by archive and by undo of an archive.
     */
    final void archiveMessageAsync(final Message3 message, @NonNull final SchoolAccount account) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> archiveMessage(message, account));
        this.executor = executor;
    }

    /**
     * Counts selected messages from the adapter and shows the count in the action bar title while
     * action mode is open.
     */
    private void updateSelectionTitle() {
        int selectedCount = messageAdapter.getSelectedMessages().size();

        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.selected_messages_count, String.valueOf(selectedCount)));
        }
    }

    /**
     * Shows the content card and list, then tries the first-run prompt for the compose button.
     */
    private void showMessageContent() {
        if (getActivity() == null) {
            return;
        }

        contentCard.setVisibility(View.VISIBLE);
        messagesRecyclerView.setVisibility(View.VISIBLE);
        showShowcase();
    }

    /**
     * Hides error, compose, list and content so only the loading card shows; does nothing once
     * detached.
     */
    private void showLoading() {
        if (getActivity() == null) {
            return;
        }
        errorCard.setVisibility(View.GONE);
        composeButton.setVisibility(View.GONE);
        messagesRecyclerView.setVisibility(View.GONE);
        contentCard.setVisibility(View.GONE);
        loadingCard.setVisibility(View.VISIBLE);
    }

    /**
     * Re-inserts a restored message into the cache off the main thread.
     */
    final void recoverMessageAsync(final Message3 message, @NonNull final SchoolAccount account) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> recoverMessage(message, account));
        this.executor = executor;
    }

    private void recoverMessage(Message3 message, @NonNull SchoolAccount account) {
        messageRepository.insertMessage(message, account, credentials);
    }

    /**
     * Shows the compose-button prompt at most once per instance, and only while ShowcasePrefs has
     * not recorded it as seen. The prompt background is the theme's colorPrimaryDark, the text
     * colour is chosen from that colour's lightness, and the focal circle is black in dark mode
     * and white otherwise.
     */
    private void showShowcase() {
        if (showcaseShown) {
            return;
        }
        showcaseShown = true;
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageBtnId, getContext())) {

            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, outValue, true);
            int primary_var = outValue.data;
            int black = ColorUtils.isLight(primary_var) ? Color.WHITE : Color.BLACK;

            int back_color = Color.WHITE;
            if (ThemeUtils.isDarkMode(getContext())) {
                back_color = Color.BLACK;
            }

            new MaterialTapTargetPrompt.Builder(this).setTarget(composeButton).setPrimaryTextColour(black).setSecondaryTextColour(black).setFocalColour(back_color)
                    .setPrimaryText(getString(R.string.showcase_compose_btn))
                    .setSecondaryText(getString(R.string.showcase_compose_btn_msg))
                    .setBackgroundColour(primary_var)
                    .setPromptStateChangeListener(this::onShowcaseClicked)
                    .show();
        }
    }

    /**
     * Records the prompt as seen only when it reports state 6; in any other state it stays
     * unrecorded, so it can appear again in a later fragment instance.
     */
    private void onShowcaseClicked(MaterialTapTargetPrompt guide, int currentItem) {
        if (currentItem == 6) {
            ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageBtnId, getContext());
        }
    }

    /**
     * Removes a deleted message from the cache off the main thread, after the server has confirmed
     * the delete.
     */
    final void deleteMessageAsync(final Message3 message, @NonNull final SchoolAccount account) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> deleteMessage(message, account));
        this.executor = executor;
    }

    private void deleteMessage(Message3 message, @NonNull SchoolAccount account) {
        messageRepository.deleteMessage(message, account, credentials);
    }

    /**
     * Does nothing before the first snackbar is assigned.
     */
    final void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Fetches the list for a caller without touching folders, allMessages or the cache; the list
     * goes to the callback and errors to this fragment's onError, which may switch the screen to
     * the error view.
     */
    final void loadMessagesWithCallback(final MessagesCallback callback) {
        messageApi.getMessages(new WilmaClient2.DataListener() {
            @Override
            public void onMessageArchived(int requestCode) {

            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> teachers, int requestCode) {

            }

            @Override
            public void onReplyLoaded(int studentID, int receivedId, Message3 msg, Message2 replyMessage) {

            }

            @Override
            public void onFileLoaded(final FileInfo fileInfo, int requestCode) {

            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, final int requestCode) {

            }

            @Override
            public void onMessageContentLoaded(final String content, final Message3 messageObject, int studentID, int receivedId) {

            }

            @Override
            public void onMessagesLoaded(List<Message3> messages, final String content, final int requestCode) {
                callback.onMessagesLoaded(messages);
            }

            @Override
            public void onError(HashMap<String, String> error, final int requestCode) {
                MessagesFragment.this.onError(error, requestCode);
            }

            @Override
            public void onMessageSent(int studentID) {

            }

            @Override
            public void onMessageUnarchived(int studentID) {

            }

            @Override
            public void onMessageLoaded(Message3 messageObject, int requestCode) {

            }

            @Override
            public void onFilesLoaded(List<FileInfo> files, int requestCode) {

            }

            @Override
            public void onMessageSent(String content, Message3 messageObject, int studentID, int receivedId) {

            }

            @Override
            public void onMessageRestored(int requestCode, boolean shouldReset) {

            }

            @Override
            public void onMessagesMarkedRead(int requestCode) {

            }
        }, credentials.getWilmaServerUrl(), credentials.getCookies());
    }

    /**
     * Even gaps around items in a grid of spanCount columns. With includeEdge each item gets
     * spacing below, the first row also above, and left and right are split so outer edges get the
     * full spacing: spanCount 2, spacing 10 gives column 0 left 10 right 5 and column 1 left 5
     * right 10. Without includeEdge outer edges get none and rows after the first get top spacing.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Column from the adapter position; with one span it is always 0, so this fragment's
            // list gets full spacing on both sides, below every row and above position 0 only.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    /**
     * Passed to signIn and kept in signInCallback so onTokensReady can repeat sign-in with the
     * same callback.
     */
    interface SignInCallback {
        void onSignInFinished();
    }

    /**
     * Receives the raw server list from loadMessagesWithCallback.
     */
    interface MessagesCallback {
        void onMessagesLoaded(final List<Message3> messageList);
    }
}
