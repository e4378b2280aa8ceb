/*
 * Shows a homepage list of messages in two parts: a main list of messages with status 1, and an
 * optional inbox list of other messages from the "inbox" folder. onViewCreated finds the views and
 * builds two MessageAdapters over the shared messages and inboxMessages lists. It then starts
 * LoadMessagesTask, which reads cached messages from MessageRepository and calls refreshMessages
 * for a WilmaClient2 server fetch only when the cache is empty. Server results arrive in
 * onMessagesLoaded, which saves them in the background and splits them with showMessages.
 * Broadcast receivers refresh on homepage updates and prepend pushed messages, and a RESULT_OK
 * from the viewer moves a main message into the inbox list.
 */
package app.messages2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import app.chat.ThemeUtils;
import app.dialog.ReceiverRegistry;
import app.messages.list.MessageAdapter;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.TeacherRecipient;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import app.storage.MessageRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * @noinspection deprecation, SourceLevelDeprecatedApi
 */
public class MessagesFragment2 extends Fragment implements WilmaClient2.DataListener, MessageAdapter.OnItemClickListener {
    private static final String TAG = MessagesFragment2.class.getSimpleName();
    private View errorLayout;
    private ProgressBar messagesProgressBar;
    private RecyclerView messagesRecycler;
    private RecyclerView inboxRecycler;
    private View inboxDivider;
    private View contentLayout;
    /**
     * Backing list of messagesAdapter, holding status-1 messages newest first; it is changed in
     * place, so the adapter only sees changes after a notify call.
     */
    private final List<Message3> messages = new ArrayList<>();
    /**
     * Backing list of inboxAdapter. showMessages keeps at most 12 entries here, but
     * handleViewerResult appends without checking that limit.
     */
    private final List<Message3> inboxMessages = new ArrayList<>();
    private WilmaClient2 messageManager;
    private AccountRepository sessionManager;
    private ChildProfile userSession;
    private View titleBar;
    private MessageRepository messageRepository;
    /**
     * Holds only the most recently started task, load or save, so onDestroy can cancel just that
     * one.
     */
    private AsyncTask loadTask;
    private CountListener countListener;
    private ReceiverRegistry receiverRegistry;
    private MessageAdapter messagesAdapter;
    private MessageAdapter inboxAdapter;
    private TextView noMessagesText;
    private BroadcastReceiver newMessageReceiver;
    private Button readMoreButton;
    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * created, before it is started. Only onItemClick on the main list launches through it.
     */
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                handleViewerResult(result);
            }
    );

    public MessagesFragment2() {
        // Default constructor
    }

    /**
     * The title bar works as the empty-state header: it is visible only while the adapter has no
     * items. Called from the data observer set up in onViewCreated.
     */
    private void updateTitleBarVisibility(MessageAdapter adapter) {
        if (adapter.getItemCount() == 0) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every inbox entry whose id equals the id of any main message, comparing each pair. For
     * example, main ids {7} and inbox ids {7, 9} leave inbox {9}. Removal goes through the
     * iterator so the list can change while it is being walked.
     */
    private void removeDuplicateInboxMessages() {
        boolean isDuplicate;
        Iterator<Message3> inboxIterator = inboxMessages.iterator();
        while (inboxIterator.hasNext()) {
            Message3 inboxMessage = inboxIterator.next();
            isDuplicate = false;

            // Check if the inbox message exists in the main messages list
            for (Message3 mainMessage : messages) {
                if (inboxMessage.getId() == mainMessage.getId()) {
                    isDuplicate = true;
                    break;
                }
            }
            // If duplicate, remove from inbox
            if (isDuplicate) {
                inboxIterator.remove();
            }
        }
        // A full change notification is sent because the indices of the removed rows are not
        // tracked.
        inboxAdapter.notifyDataSetChanged();
    }

    /**
     * Converts 5dp to whole pixels for the current screen density; at density 2.0 this gives 10px.
     */
    private int getSpacingPx() {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics()));
    }

    /**
     * Re-reads the merged profile before refreshing, so later server calls use the current server
     * URL and cookies. It then fetches from the server directly rather than from the cache.
     */
    private final BroadcastReceiver homepageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            userSession = sessionManager.getMergedCurrentProfile();
            refreshMessages();
        }
    };

    /**
     * Applies the same title-bar rule as updateTitleBarVisibility and also forces the main
     * recycler visible. It does nothing until onViewCreated has created the adapter.
     */
    private void updateEmptyState() {
        if (messagesAdapter != null) {
            if (messagesAdapter.getItemCount() == 0) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }

            messagesRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessageRestored(int selectedCount, boolean isAllSelected) {
        // Not needed for messages, but required by interface
    }

    /**
     * Starts from the cache; LoadMessagesTask goes to the server only when the cache returns
     * nothing.
     */
    private void loadMessages() {
        // Show saved messages first
        loadTask = new LoadMessagesTask().execute();
    }

    @Override
    public void onMessageArchived(int page) {
    }

    @Override
    public void onReplyLoaded(int action, int messageId, Message3 message, Message2 content) {
    }

    /**
     * Full-screen error state: the progress bar and content are hidden and SessionDialogs fills
     * errorLayout. Retry runs refreshMessages again. The activity check skips all view work once
     * the fragment is detached.
     */
    private void showError(HashMap<String, String> error) {
        if (getActivity() == null) {
            return;
        }

        messagesProgressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);

        SessionDialogs.handleViewResult(errorLayout, error, new SessionDialogs.SessionCallback() {

            @Override
            public void onRetry(View sessionScheduleAlertLayout) {
                refreshMessages();
            }

            @Override
            public void onPasswordEntered(String password) {
                // Not needed for messages
            }

            @Override
            public void onRedirect() {
                // Do nothing
            }

            @Override
            public void onScheduleMissing() {
                // Do nothing
            }

            @Override
            public void onSuccess() {
                // Not needed
            }
        });
    }

    /**
     * Error path used when cached content should stay usable. showLoading keeps the content
     * visible, and a timed retry from SessionDialogs calls refreshMessages.
     */
    private void showErrorDialog(HashMap<String, String> errorData) {
        if (getActivity() == null) {
            return;
        }

        showLoading();
        SessionDialogs.showTimedRetry(
                getChildFragmentManager(),
                getView(),
                errorData,
                new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View sessionScheduleAlertLayout) {
                        refreshMessages();
                    }

                    @Override
                    public void onSuccess() {
                        // Not used in messages
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // Not used in messages
                    }

                    @Override
                    public void onRedirect() {
                        // Do nothing
                    }

                    @Override
                    public void onScheduleMissing() {
                        // Do nothing
                    }
                }
        );
    }

    /**
     * Despite its name, this shows the content state: it hides the error layout and shows the
     * content. The progress bar is set INVISIBLE, so it keeps its layout space without drawing.
     */
    private void showLoading() {
        errorLayout.setVisibility(View.GONE);
        messagesProgressBar.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The receiver is created once and reused. It is registered only when not already registered,
     * so recreating the view does not register it twice. Only intents that carry a serializable
     * Message3 under "message" are acted on.
     */
    private void registerNewMessageReceiver() {
        if (newMessageReceiver == null) {
            newMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("message")) {
                        Message3 message = (Message3) intent.getSerializableExtra("message");
                        addIncomingMessage(message);
                    }
                }
            };
        }

        if (!receiverRegistry.isRegistered(newMessageReceiver)) {
            IntentFilter filter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
            receiverRegistry.register(newMessageReceiver, filter);
        }
    }

    private void registerHomepageReceiver() {
        if (!receiverRegistry.isRegistered(homepageUpdateReceiver)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.alrara.HOMEPAGE.UPDATE_ITEMS");
            receiverRegistry.register(homepageUpdateReceiver, filter);
        }
    }

    @Override
    public void onMessageUnarchived(int count) {
    }

    /**
     * The viewer result carries the clicked row index as a string under "position". With
     * RESULT_OK, that message moves from the main list to the inbox list and both lists are
     * re-sorted. For example, position "2" moves messages[2] into the inbox. A missing or
     * non-numeric value, or an out-of-range index, throws before either list changes and is caught
     * here.
     */
    private void handleViewerResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            try {
                int position = Integer.parseInt(result.getData().getStringExtra("position"));
                Message3 message = messages.get(position);
                messages.remove(position);
                message.withStatus(0);
                inboxMessages.add(message);
                sortMessages();
                messagesAdapter.notifyDataSetChanged();
                inboxAdapter.notifyDataSetChanged();
                // This only shows the bar when the list becomes empty; the data observer also
                // reacts to the notify calls above.
                if (messagesAdapter.getItemCount() == 0) {
                    titleBar.setVisibility(View.VISIBLE);
                }
                // Reports the new size of the main list, for example 3 to 2 after one message is
                // moved.
                countListener.onCountChanged(messagesAdapter.getItemCount());
            } catch (Exception e) {
                e.printStackTrace();
                e.fillInStackTrace();
            }
        }
    }

    /**
     * Starts the viewer without a position and without the launcher, so no result comes back and
     * inbox messages are never moved by this path.
     */
    private void openMessage(Message3 message, int position) {
        Intent intent = new Intent(getContext(), MessageViewer.class);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /**
     * The position is stored as a string because handleViewerResult reads it with getStringExtra
     * and Integer.parseInt.
     */
    @Override
    public void onItemClick(Message3 message, int position) {
        Intent intent = new Intent(getContext(), MessageViewer.class);
        intent.putExtra("message", message);
        intent.putExtra("position", String.valueOf(position));
        activityLauncher.launch(intent);
    }

    @Override
    public void onFilesLoaded(List<FileInfo> groups, int reason) {
    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> recipients, int reason) {
    }

    @Override
    public void onMessageLoaded(Message3 message, int position) {
    }

    public static MessagesFragment2 newInstance() {
        return new MessagesFragment2();
    }

    /**
     * Needs userSession and messageManager from onViewCreated. Because this fragment is the
     * listener, the fetch ends in onMessagesLoaded or onError.
     */
    private void refreshMessages() {
        showLoadingState();
        messageManager.loadMessagesFromServer(this, userSession.getWilmaServerUrl(), userSession.getCookies());
    }

    /**
     * Shows the spinner over whatever content is already visible; the content itself is left as it
     * is.
     */
    private void showLoadingState() {
        errorLayout.setVisibility(View.GONE);
        messagesProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts both lists newest first by comparing o2 against o1; for example, timestamps 10, 30, 20
     * become 30, 20, 10.
     */
    private void sortMessages() {
        Collections.sort(messages, new Comparator<Message3>() {
            public int compare(Message3 o1, Message3 o2) {
                return o2.getTimeStamp().compareTo(o1.getTimeStamp());
            }
        });
        Collections.sort(inboxMessages, new Comparator<Message3>() {
            public int compare(Message3 o1, Message3 o2) {
                return o2.getTimeStamp().compareTo(o1.getTimeStamp());
            }
        });
    }

    /**
     * Rebuilds both lists from scratch. The inbox is enabled only when the stored preference,
     * which defaults to "true", equals exactly "true". Messages with status 1 go to the main list.
     * When the inbox is enabled, other messages in the "inbox" folder fill the inbox list up to 12
     * in arrival order, before sorting. For example, 15 such messages keep the first 12 that
     * arrived and make the read-more button visible.
     */
    private void showMessages(List<Message3> newMessages) {
        messages.clear();
        inboxMessages.clear();

        boolean enabledInbox = sessionManager.getCurrentUserStringOr(AuthenticatorService.custHomepageMsgInboxKey, "true").equals("true");
        new StringBuilder().append("ENABLEDINBOX VAL: ").append(sessionManager.getCurrentUserStringOr(AuthenticatorService.custHomepageMsgInboxKey, "true"));
        new StringBuilder().append("ENABLEDINBOX: ").append(enabledInbox);
        inboxDivider.setVisibility(enabledInbox ? View.VISIBLE : View.GONE);
        inboxRecycler.setVisibility(enabledInbox ? View.VISIBLE : View.GONE);

        boolean showReadMore = false;
        for (Message3 message : newMessages) {
            if (message.getStatus() == 1) {
                // Add to main messages
                messages.add(message);
            } else if (enabledInbox && message.getStatus() != 1 && message.getFolder().equals("inbox")) {
                // Add to inbox messages if enabled and in the inbox folder, at most 12
                if (inboxMessages.size() < 12) {
                    inboxMessages.add(message);
                } else {
                    showReadMore = true;
                }
            }
        }

        readMoreButton.setVisibility(showReadMore ? View.VISIBLE : View.GONE);
        // The click listener is set again on every call. It broadcasts the READ_MORE action for
        // another component to handle.
        readMoreButton.setOnClickListener(v -> {
            if (getContext() != null) {
                getContext().sendBroadcast(new Intent("com.example.alrara.homepage.tabs.message.READ_MORE"));
            }
        });

        sortMessages();
        messagesAdapter.notifyDataSetChanged();
        inboxAdapter.notifyDataSetChanged();

        // The listener may not be set yet, so the count is sent only when one is present.
        if (countListener != null) {
            countListener.onCountChanged(messages.size());
        }
        updateEmptyState();
    }

    /**
     * Saves in the background while showing the list at once. showMessages copies the entries into
     * its own lists, so sharing loadedMessages with the save task does not tie the two together.
     * Storing the save task in loadTask replaces any earlier reference there.
     */
    @Override
    public void onMessagesLoaded(List<Message3> loadedMessages, String tag, int reason) {
        showLoading();
        loadTask = new SaveMessagesTask(loadedMessages).execute();
        showMessages(loadedMessages);
    }



    /**
     * Chooses the error display from the repository's unread count. A count below 1, for example
     * 0, gives the full-screen error; otherwise the retry dialog appears over the cached content.
     */
    @Override
    public void onError(HashMap<String, String> error, int reason) {
        if (messageRepository.getUnreadCount(sessionManager.getCurrentAccount(), userSession) < 1) {
            showError(error);
        } else {
            showErrorDialog(error);
        }
    }

    @Override
    public void onMessagesMarkedRead(int messageId) {
    }

    @Override
    public void onFileLoaded(FileInfo group, int position) {
    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails category, int position) {
    }

    /**
     * Sets item offsets for an evenly spaced grid. With includeEdge, the outer edges also get
     * spacing: for spacing 10 and span 2, column 0 gets left 10 and right 5, and column 1 gets
     * left 5 and right 10. Only the first row gets top spacing, and every item gets bottom
     * spacing. Without includeEdge, spacing goes only between items. Here the span is 1, so every
     * item gets the full spacing on both sides.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The column comes from the adapter position; with the span of 1 used in this fragment
            // it is always 0.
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
     * Prepends the pushed message without sorting, so it appears first in the list. It then
     * removes inbox copies that share its id. Nothing happens before onViewCreated has created the
     * adapter.
     */
    public void addIncomingMessage(Message3 message) {
        if (messagesAdapter != null) {
            messages.add(0, message);
            messagesAdapter.notifyDataSetChanged();
            if (countListener != null) {
                countListener.onCountChanged(messages.size());
            }
            if (messagesAdapter.getItemCount() == 0) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
            messagesRecycler.setVisibility(View.VISIBLE);
            updateEmptyState();
            removeDuplicateInboxMessages();
        }
    }

    /**
     * The receiver registry is created here so that it exists before onViewCreated registers the
     * receivers.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            receiverRegistry = new ReceiverRegistry(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.homepage_messages, container, false);
        ViewGroup root = view.findViewById(R.id.view_group_root);
        // Changes under the root's layout transition animate only the root, not its parents. This
        // requires the layout to give the root a LayoutTransition.
        root.getLayoutTransition().setAnimateParentHierarchy(false);
        return view;
    }

    /**
     * Receivers are unregistered here, in onDestroy rather than in the view teardown, so they stay
     * registered for the fragment's whole life, across view recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistry != null) {
            if (receiverRegistry.isRegistered(homepageUpdateReceiver)) {
                receiverRegistry.unregister(homepageUpdateReceiver);
            }

            if (receiverRegistry.isRegistered(newMessageReceiver)) {
                receiverRegistry.unregister(newMessageReceiver);
            }
        }

        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a pending load cannot touch the
            // views afterwards.
            loadTask.cancel(true);
        }
    }

    /**
     * The order matters: views are found first, then the session and repository are set, then both
     * adapters are built over the shared lists, and only then does loadMessages start. Its
     * results, and a possible refresh, depend on all of these.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Main messages recycler
        messagesProgressBar = view.findViewById(R.id.wilmaMessagesProgressbar);
        messagesRecycler = view.findViewById(R.id.messagesRecyclerView);
        inboxRecycler = view.findViewById(R.id.inboxRecyclerView);
        inboxDivider = view.findViewById(R.id.inboxDivider);
        messagesProgressBar.setVisibility(View.GONE);
        errorLayout = view.findViewById(R.id.errorLayout);
        readMoreButton = view.findViewById(R.id.readmore);
        contentLayout = view.findViewById(R.id.content);
        titleBar = view.findViewById(R.id.titlebar);
        noMessagesText = view.findViewById(R.id.noMessages);

        messageManager = WilmaClient2.getInstance(getContext());

        // Set up main messages
        messagesRecycler.addItemDecoration(new GridSpacingDecoration(1, getSpacingPx(), true));
        messagesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        // Set up inbox
        inboxRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        inboxRecycler.addItemDecoration(new GridSpacingDecoration(1, getSpacingPx(), true));

        sessionManager = AccountRepository.getInstance(getContext());
        userSession = sessionManager.getMergedCurrentProfile();
        messageRepository = new MessageRepository(getContext());

        // Set up adapters
        messagesAdapter = new MessageAdapter(messages, userSession);
        messagesAdapter.setOnItemClickListener(this);
        messagesRecycler.setAdapter(messagesAdapter);

        inboxAdapter = new MessageAdapter(inboxMessages, userSession);
        // Inbox rows open through openMessage, which returns no result, unlike main rows, which go
        // through onItemClick.
        inboxAdapter.setOnItemClickListener((message, position) -> {
            openMessage(message, position);
        });
        inboxRecycler.setAdapter(inboxAdapter);

        if (getContext() != null) {
            loadMessages();
        }

        if (ThemeUtils.isDarkMode(getContext())) {
            noMessagesText.setTextColor(Color.WHITE);
        }

        // Keeps the title bar in sync after any notify call, including the full-change
        // notifications used throughout this class.
        messagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateTitleBarVisibility(messagesAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateTitleBarVisibility(messagesAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateTitleBarVisibility(messagesAdapter);
            }
        });

        // The receivers are registered last, because addIncomingMessage and refreshMessages need
        // the adapters and the session set above.
        registerHomepageReceiver();
        registerNewMessageReceiver();
    }

    /**
     * Returns this so the setter can be chained after newInstance. The listener receives the size
     * of the main list.
     */
    public MessagesFragment2 setCountListener(CountListener listener) {
        countListener = listener;
        return this;
    }

    public interface CountListener {
        void onCountChanged(int count);
    }


    @Override
    public void onMessageSent(int position) {
    }

    @Override
    public void onMessageSent(String message, Message3 updatedMessage, int messageId, int status) {
    }

    @Override
    public void onMessageContentLoaded(String message, Message3 changedMessage, int messageId, int status) {
    }

    /**
     * Writes the fetched messages to the repository for the current account and profile, off the
     * main thread. Any failure is printed and swallowed, and the result is always null.
     */
    private class SaveMessagesTask extends AsyncTask<String, Void, String> {
        private final List<Message3> messagesToSave;

        public SaveMessagesTask(List<Message3> messages) {
            this.messagesToSave = messages;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                messageRepository.saveMessages(this.messagesToSave, sessionManager.getCurrentAccount(), userSession);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reads cached messages off the main thread. Any exception gives an empty list, which then
     * takes the same server-refresh path as an empty cache.
     */
    private class LoadMessagesTask extends AsyncTask<String, Void, List<Message3>> {
        /**
         * This flag stays true in this class, so an empty cache always leads to a server fetch.
         */
        private boolean retryOnEmpty = true;

        @Override
        protected List<Message3> doInBackground(String... strings) {
            try {
                return messageRepository.getMessages(sessionManager.getCurrentAccount(), userSession);
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Message3> result) {
            // Skips all UI work once the fragment is no longer attached to an activity.
            if (getActivity() == null) {
                return;
            }

            if (!result.isEmpty()) {
                showMessages(result);
            } else if (retryOnEmpty) {
                refreshMessages();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
