/*
 * Shows one thread and lets the user reply, attach, forward, archive and delete. onCreate reads
 * the extras into the message, account and profile, finishing when none can be built, then sets up
 * views and the adapter, registers the new-message receiver and starts the key manager, whose
 * completion leads to refreshMessages. fetchMessage answers in onMessageLoaded, which fills the
 * messages list and sets the result. A reply is added as a pending row whose list index travels
 * with the request and comes back in onReplyLoaded or onMessageSent; any failure reaches onError
 * and showError, whose choices may sign in again through refreshSession and then reload.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.Manifest;
import android.accounts.Account;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.views.AnimatingToggle;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import account.AccountRepository;
import account2.SchoolAccount;
import app.base.SignInActivity2;
import app.chat.AttachmentDownloader;
import app.chat.ColorUtils;
import app.chat.SmileyConverter;
import app.chat.Timetable;
import app.chat.WilmaFormUtils;
import app.crypto.KeyManager;
import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;
import app.messages2.EventJoinDialogFragment;
import app.messages2.MessageDetailsSheet;
import app.messages2.TimePickerSheet;
import app.model2.CalendarEvent;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.FormRole;
import app.model2.GuardianDetails;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.MessageFlags;
import app.model2.Recipient;
import app.model2.Role;
import app.model2.TeacherRecipient;
import app.schedule2.EventList;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import app.wilma.adapters.AttachmentAdapter;
import app.wilma.adapters.CourseAdapter;
import app.wilma.adapters.MessageAdapter;
import app.wilma.adapters.MessageViewHolder2;
import mfa.MfaDialog;
import net.openid.appauth.AuthorizationException;
import password.PasswordDialog;
import roles.RoleStore;

/**
 * One message thread: the message and its replies, loaded from the school server with the
 * profile of the current account (or of the account and role a notification names). Replies are
 * written inline at the bottom; attachments are uploaded through the signed attachment service
 * (AttachmentSendListener / TextSendListener) and linked into the reply. Tapping an attachment
 * downloads it, and a message that carries an event offers to join or decline it.
 * <p>
 * Extras: "message" (Message3, required unless "mID" is given), "mID" (message id), "position"
 * (String, returned unchanged in the result), "me" (FormRole of the mailbox), "account" and "role"
 * (from notifications), "wilmaServer" and "wilmaCookies" (from new-message broadcasts).
 * Results: RESULT_OK with "position" once the message is read (and "forwardmessage" after a
 * forward); Message3.DEFAULT_TYPE_SEVEN with "position" and "deletetoken" after a delete.
 */
public class MessageViewer extends SignInActivity2 implements WilmaClient2.DataListener, AttachmentAdapter.AttachmentListener {
    /**
     * Request codes telling the two permission prompts apart in onRequestPermissionsResult; they
     * only need to differ from each other.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 12457;
    private static final int PERMISSIONS_REQUEST_DOWNLOAD = 488;

    // Read by the send listeners and key callbacks of this package.
    SheetDialog sheetDialog;
    /**
     * The profile whose server, cookies and form role every request uses; a null profile ends the
     * viewer in onCreate.
     */
    ChildProfile userInfo;
    WilmaClient2 wilmaClient;
    /**
     * Recomputed by every refreshMessages; onKeygenComplete shows the key-published snackbar only
     * when it is true.
     */
    boolean keygenDone = false;

    private AccountRepository accountRepository;
    /**
     * The current account, or the account a notification names.
     */
    private SchoolAccount account;
    /**
     * Set only together with a notification account; when it is null the account's own profile is
     * built.
     */
    private Role role;
    /**
     * Set when the intent names an account: session cookies then go to that account instead of the
     * repository's current one.
     */
    private boolean nonStandardAuth = false;
    /**
     * Cleared after a new sign-in so formRole falls back to the fresh profile.
     */
    private FormRole mailboxRole;
    /**
     * Session overrides from a new-message broadcast; serverUrl and cookies prefer them until a
     * new sign-in clears them.
     */
    private String serverOverride;
    private String cookiesOverride;

    /**
     * Starts as the message from the intent (possibly a bare one with only an id) and is replaced
     * by the server's copy in onMessageLoaded.
     */
    private Message3 message;
    /**
     * Opaque to this screen: it is only handed back in every result so the list can find its row.
     */
    private String position;
    /**
     * Until the thread has loaded once, dismissing an error closes the viewer, as there is nothing
     * to show.
     */
    private boolean loaded = false;
    /**
     * One intent collects "position", "forwardmessage" and "deletetoken"; each setResult reuses
     * it, and the last call decides the result code.
     */
    private final Intent resultIntent = new Intent();

    private KeyManager keyManager;
    /**
     * The thread as shown; a pending reply's position in this list is the index sent with the
     * request and matched in the callbacks.
     */
    private final List<Message2> messages = new ArrayList<>();
    private MessageAdapter messagesAdapter;
    /**
     * Files already uploaded but not yet sent; onSendClick links them into the reply and clears
     * the list.
     */
    private final List<FileInfo> attachments = new ArrayList<>();
    private AttachmentAdapter attachmentsAdapter;
    /**
     * Kept in a field so a download can be retried after the write permission is granted.
     */
    private FileInfo pendingAttachment;
    /**
     * Kept so onDestroy can cancel a download still running.
     */
    private AsyncTask attachmentDownloadTask;
    /**
     * Null whenever no selection is active; set by onSelectionModeStarted and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    private Toolbar toolbar;
    private RecyclerView messagesView;
    private LinearLayout progressLayout;
    private View eventCard;
    private CardView composeCard;
    private EditText messageEditText;
    private AnimatingToggle buttonToggle;
    private ImageButton sendButton;
    private ImageButton attachButton;
    private ImageButton attachInboxButton;
    /**
     * Length before the last edit, so the toggle changes only when the text goes between empty and
     * non-empty.
     */
    private int lastTextLength = 0;

    /**
     * Tracks whether the receiver is registered, so onDestroy unregisters it only then.
     */
    private ReceiverRegistry receiverRegistry;
    private BroadcastReceiver newMessageReceiver;

    /**
     * A multi-file pick arrives as ClipData and goes up as one list; a single pick goes up alone.
     */
    private final ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onFilePicked);

    /**
     * Receives the compose screen's result after a forward, handled in onForwardResult.
     */
    private final ActivityResultLauncher<Intent> forwardLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onForwardResult);

    /**
     * The client and repository come first because readIntentExtras needs them; views come before
     * the adapter, and the key manager last, because it may call refreshMessages, which uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.chat.ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_message_viewer);
        wilmaClient = WilmaClient2.getInstance(this);
        accountRepository = AccountRepository.getInstance(this);
        // Finishing and returning here keeps later steps away from a null message or profile.
        if (!readIntentExtras(getIntent())) {
            finish();
            return;
        }
        setupViews();
        setupMessagesAdapter();
        registerNewMessageReceiver();
        startKeyManager();
    }

    /**
     * Returns false when there is no message to show.
     */
    private boolean readIntentExtras(Intent intent) {
        // An intent without extras has neither "message" nor "mID".
        if (intent.getExtras() == null) {
            return false;
        }
        if (intent.hasExtra("message")) {
            message = (Message3) intent.getSerializableExtra("message");
        }
        // "message" wins; "mID" alone builds a bare message with only that id, which fetchMessage
        // fills in. For example, "mID" 42 with no "message" loads message 42.
        if (message == null && intent.hasExtra("mID")) {
            message = new Message3(intent.getIntExtra("mID", 0));
        }
        if (message == null) {
            return false;
        }
        position = intent.getStringExtra("position");
        if (intent.hasExtra("me")) {
            mailboxRole = (FormRole) intent.getSerializableExtra("me");
        }
        serverOverride = intent.getStringExtra("wilmaServer");
        cookiesOverride = intent.getStringExtra("wilmaCookies");
        account = accountRepository.getCurrentAccount();
        if (intent.hasExtra("account")) {
            Account androidAccount = intent.getParcelableExtra("account");
            // A null account extra leaves the current account and standard auth in place.
            if (androidAccount != null) {
                nonStandardAuth = true;
                account = new SchoolAccount(androidAccount);
                if (intent.hasExtra("role")) {
                    role = intent.getParcelableExtra("role");
                }
            }
        }
        loadProfile();
        // false when no profile could be built for the chosen account and role.
        return userInfo != null;
    }

    /**
     * The profile of the notification's account and role, or the merged profile of the current
     * account.
     */
    private void loadProfile() {
        // Also called after a new sign-in, so userInfo picks up the stored fresh cookies.
        if (nonStandardAuth) {
            userInfo = role != null ? accountRepository.buildProfileWith(account, role) : accountRepository.buildProfile(account);
        } else {
            userInfo = accountRepository.getMergedCurrentProfile();
        }
    }

    private String serverUrl() {
        // An empty override counts as none, so the profile's own server is used.
        return serverOverride != null && !serverOverride.isEmpty() ? serverOverride : userInfo.getWilmaServerUrl();
    }

    private String cookies() {
        return cookiesOverride != null && !cookiesOverride.isEmpty() ? cookiesOverride : userInfo.getCookies();
    }

    /**
     * The mailbox role the caller passed wins; it carries the form key of the list it came from.
     */
    private FormRole formRole() {
        return mailboxRole != null ? mailboxRole : userInfo.toFormRole();
    }

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // Until the thread loads, the header comes from the intent's message; a bare message has
        // no subject and gets the fallback title.
        showHeader(message);

        progressLayout = findViewById(R.id.messageViewerProgress);
        messagesView = findViewById(R.id.messagesView);
        eventCard = findViewById(R.id.msgviewerEventCard);
        Button eventButton = findViewById(R.id.msgviewerEventButton);
        eventButton.setOnClickListener(v -> openEvents());
        composeCard = findViewById(R.id.composeCard);
        messageEditText = findViewById(R.id.messageEditText);
        buttonToggle = findViewById(R.id.button_toggle);
        sendButton = findViewById(R.id.send_button);
        attachButton = findViewById(R.id.attach_button);
        attachInboxButton = findViewById(R.id.attachinbox);
        sendButton.setImageResource(R.drawable.ic_send);

        RecyclerView attachmentsView = findViewById(R.id.attachmentsView);
        attachmentsAdapter = new AttachmentAdapter(this, attachments, this, false);
        attachmentsView.setLayoutManager(new LinearLayoutManager(this));
        attachmentsView.setAdapter(attachmentsAdapter);

        // Colours chosen in CustomizeMessageViewerActivity: 15 for the send/attach toggle, 16 for
        // the compose card.
        String toggleColor = accountRepository.getCurrentUserValue(15);
        // The theme's primary colour is the default; a stored colour that Color.parseColor cannot
        // read throws and leaves it.
        int accentColor = ColorUtils.resolveAttrColor(this, R.attr.colorPrimary);
        if (toggleColor != null && !toggleColor.isEmpty()) {
            try {
                accentColor = Color.parseColor(toggleColor);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (buttonToggle.getBackground() != null) {
            // MULTIPLY tints the toggle's background with the accent colour.
            buttonToggle.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        }
        // Icons take whichever text colour contrasts with the accent, so they stay readable on any
        // chosen colour.
        sendButton.setImageTintList(ColorStateList.valueOf(CourseAdapter.contrastingTextColor(accentColor)));
        attachButton.setImageTintList(ColorStateList.valueOf(CourseAdapter.contrastingTextColor(accentColor)));
        String cardColor = accountRepository.getCurrentUserValue(16);
        if (cardColor != null && !cardColor.isEmpty()) {
            try {
                int cardColorInt = Color.parseColor(cardColor);
                if (composeCard.getBackground() != null) {
                    // SRC_IN replaces the card background's colour entirely, and text, hint and
                    // inbox icon get the contrasting colour.
                    composeCard.getBackground().setColorFilter(cardColorInt, PorterDuff.Mode.SRC_IN);
                }
                messageEditText.setTextColor(CourseAdapter.contrastingTextColor(cardColorInt));
                messageEditText.setHintTextColor(CourseAdapter.contrastingTextColor(cardColorInt));
                attachInboxButton.setColorFilter(CourseAdapter.contrastingTextColor(cardColorInt), PorterDuff.Mode.SRC_IN);
            } catch (IllegalArgumentException ignored) {
            }
        }

        sendButton.setOnClickListener(v -> onSendClick());
        attachButton.setOnClickListener(v -> onAttachClick());
        attachInboxButton.setOnClickListener(v -> onAttachClick());
        // Starts shifted 100 pixels to the right; updateSendButtonState slides it back once text
        // is typed.
        ObjectAnimator.ofFloat(attachInboxButton, "translationX", 100f).start();
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonState(s);
            }
        });
        // Nothing can be written before the thread has loaded.
        composeCard.setVisibility(View.GONE);
    }

    /**
     * Subject as the title, sender as the subtitle.
     */
    private void showHeader(Message3 shown) {
        // A missing or empty subject shows the no-subject string; a guardian sender shows the
        // guardian name instead of the sender name.
        setTitle(shown.getSubject() != null && !shown.getSubject().isEmpty() ? shown.getSubject() : getString(R.string.no_subject));
        if (shown.getSender() != null) {
            toolbar.setSubtitle(shown.getSenderGuardianName() != null ? shown.getSenderGuardianName() : shown.getSender());
        }
    }

    /**
     * Shows send once there is text and attach while the box is empty; the inbox attach button
     * slides in next to send.
     */
    private void updateSendButtonState(Editable s) {
        // Only a crossing of the empty boundary acts: typing "a" into an empty box (0 to 1) shows
        // send and slides the inbox button in, deleting it (1 to 0) shows attach and slides it
        // out, while 1 to 2 changes nothing.
        if (lastTextLength > 0 && s.length() == 0) {
            buttonToggle.setDisplayedChild(attachButton);
            ObjectAnimator.ofFloat(attachInboxButton, "translationX", 100f).setDuration(100L).start();
        } else if (lastTextLength < 1 && s.length() > 0) {
            buttonToggle.setDisplayedChild(sendButton);
            ObjectAnimator.ofFloat(attachInboxButton, "translationX", 0f).setDuration(100L).start();
        }
        lastTextLength = s.length();
    }

    private void setupMessagesAdapter() {
        // The key manager is handed over only once its keys are loaded (refreshMessages): decrypt
        // throws before that.
        messagesAdapter = new MessageAdapter(messages, wilmaClient, accountRepository, formRole(), this, null, new MessageViewHolder2.MessageActions() {
            @Override
            public void onMessageClicked(int clicked, Message2 message2, int flags) {
                // Only a failed reply reacts to a tap: it is sent again with its original content
                // at the same index.
                if (Message2.failedStatus.equals(message2.getSendStatus())) {
                    sendReplyContent(clicked, message2, message2.getOriginalContent());
                }
            }

            @Override
            public void onAttachmentClicked(FileInfo file, int clicked) {
                pendingAttachment = file;
                downloadAttachment();
            }

            @Override
            public void onSelectionModeStarted() {
                actionMode = startActionMode(new SelectionCallback());
            }

            @Override
            public void onSelectionChanged(int changed, boolean selected) {
                // Deselecting the last message leaves selection mode and closes the action bar;
                // details and forward stay visible only while exactly one message is selected.
                if (messagesAdapter.getSelectedMessages().isEmpty()) {
                    messagesAdapter.setSelectionMode(false);
                    messagesAdapter.notifyDataSetChanged();
                    if (actionMode != null) actionMode.finish();
                } else if (actionMode != null) {
                    boolean single = messagesAdapter.getSelectedMessages().size() == 1;
                    actionMode.getMenu().findItem(R.id.msgdetails).setVisible(single);
                    actionMode.getMenu().findItem(R.id.forwardmsg).setVisible(single);
                }
            }
        }, getSupportFragmentManager(), false);
        messagesView.setLayoutManager(new LinearLayoutManager(this));
        messagesView.setAdapter(messagesAdapter);
    }

    /**
     * Copy, share, details and forward for the selected messages; every action ends the selection.
     */
    private class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.messageviewer, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("");
            // Returning false tells the system the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final List<Message2> selected = messagesAdapter.getSelectedMessages();
            if (item.getItemId() == R.id.msgcopy || item.getItemId() == R.id.sharemsg) {
                StringBuilder text = new StringBuilder();
                for (Message2 m : selected) {
                    // Each message's HTML is reduced to plain text with Jsoup, and messages are
                    // separated by a blank line.
                    text.append(org.jsoup.Jsoup.parse(m.getContentHtml()).text()).append("\n\n");
                }
                if (item.getItemId() == R.id.msgcopy) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.wilma_message_alrara), text.toString()));
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard), 2500);
                } else {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                }
            } else if (item.getItemId() == R.id.msgdetails && !selected.isEmpty()) {
                MessageDetailsSheet detailsSheet = new MessageDetailsSheet(selected.get(0));
                detailsSheet.show(getSupportFragmentManager(), detailsSheet.getTag());
            } else if (item.getItemId() == R.id.forwardmsg && !selected.isEmpty()) {
                forwardMessage(selected.get(0));
            }
            messagesAdapter.setSelectionMode(false);
            messagesAdapter.notifyDataSetChanged();
            mode.finish();
            // Selection mode is ended and the action mode finished for every item, including ones
            // not handled above.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also runs when the user closes the bar, so the adapter always leaves selection mode
            // and the next selection starts a new action mode.
            messagesAdapter.setSelectionMode(false);
            messagesAdapter.notifyDataSetChanged();
            actionMode = null;
        }
    }

    private void forwardMessage(Message2 message2) {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("wilmaUser", formRole());
        // The subject comes from the thread's message, the body from the selected message's
        // original HTML.
        intent.putExtra("subject", getString(R.string.wilma_fwd_format, message.getSubject()));
        intent.putExtra("bodytext", message2.getContentHtmlOriginal());
        intent.putExtra("forward", true);
        forwardLauncher.launch(intent);
    }

    /**
     * The forwarded message goes back to the list that opened this viewer.
     */
    private void onForwardResult(ActivityResult result) {
        // Only an OK result that carries the forwarded message changes the viewer's result; a
        // cancelled forward leaves it as it was.
        if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().hasExtra("forwardmessage")) {
            resultIntent.putExtra("forwardmessage", result.getData().getSerializableExtra("forwardmessage"));
            resultIntent.putExtra("position", position);
            setResult(RESULT_OK, resultIntent);
        }
    }

    // ---------------------------------------------------------------- keys and loading

    /**
     * Loads (or creates and publishes) this profile's key pair before the thread is shown, so
     * encrypted messages can be opened. The sheet appears only when this takes longer than 400 ms;
     * KeygenCallback reloads the thread when it is done or has failed.
     */
    private void startKeyManager() {
        try {
            // A notification account gets a key manager built for that account and profile; a
            // URISyntaxException leaves none, and the thread then loads without keys.
            keyManager = nonStandardAuth ? new KeyManager(account, userInfo, accountRepository) : new KeyManager(accountRepository, wilmaClient);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            keyManager = null;
        }
        if (keyManager == null) {
            refreshMessages();
            return;
        }
        final SheetDialog keySheet = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.msgviewer_preparing_keys))
                .setMessage(getString(R.string.wilma_please_wait))
                .setProgressVisible(true)
                .build();
        // An array so the delayed task can read a flag that KeygenCallback receives and can
        // change.
        final boolean[] done = {false};
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // After 400 ms the sheet is shown only if the keys are still not done and the screen
            // is still open; a quick key load never flashes it.
            if (!done[0] && !isFinishing() && keySheet.show() != null) {
                keySheet.getProgressBar().setIndeterminate(true);
            }
        }, 400);
        keyManager.generateKeysAsync(new KeygenCallback(this, done, keySheet), this);
    }

    /**
     * Publishes this profile's public key again (for senders that could not encrypt for it).
     * KeyRequestCallback finishes through onKeygenComplete.
     */
    private void publishKey() {
        // Without a key manager the menu item does nothing.
        if (keyManager == null) {
            return;
        }
        SheetDialog keySheet = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.msgviewer_publish_key))
                .setMessage(getString(R.string.wilma_please_wait))
                .setProgressVisible(true)
                .build();
        if (keySheet.show() != null) {
            keySheet.getProgressBar().setIndeterminate(true);
        }
        keyManager.publishKeysAsync(new KeyRequestCallback(this, keySheet), this);
    }

    /**
     * Keys are ready: the holders get the key manager and rebind, so encrypted messages open.
     */
    void onKeygenComplete() {
        // The adapter gets the key manager only once it reports initialised; before that encrypted
        // messages stay closed.
        if (keyManager != null && keyManager.isInitialized()) {
            messagesAdapter.setMessageFilter(keyManager);
        }
        if (keygenDone) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msgviewer_key_published), 2500);
        }
    }

    /**
     * Fetches the message with its replies from the school server; the result arrives in
     * onMessageLoaded, failures in onError.
     */
    void refreshMessages() {
        // Callbacks can arrive after the user has left; nothing is fetched for a finishing screen.
        if (isFinishing()) {
            return;
        }
        keygenDone = keyManager != null && keyManager.isInitialized();
        if (keygenDone) {
            messagesAdapter.setMessageFilter(keyManager);
        }
        // The progress bar stays until onMessageLoaded or showError hides it.
        progressLayout.setVisibility(View.VISIBLE);
        wilmaClient.fetchMessage(this, serverUrl(), cookies(), message);
    }

    @Override
    public void onMessageLoaded(Message3 loadedMessage, int code) {
        progressLayout.setVisibility(View.GONE);
        // Status and folder of the message passed in are saved before it is replaced, because the
        // loaded copy may lack the folder and the mark-read call depends on the old status.
        int status = message.getStatus();
        String folder = message.getFolder();
        message = loadedMessage;
        if (message.getFolder() == null && folder != null) {
            message.setFolder(folder);
        }
        loaded = true;
        showHeader(message);

        messages.clear();
        // The message itself is the first entry and its replies follow, then all are sorted by
        // time.
        Message2 first = Message2.fromMessage(message);
        messages.add(first);
        if (message.getReplyList() != null) {
            messages.addAll(message.getReplyList());
        }
        // Entries without a timestamp come first and the rest run oldest to newest; for example,
        // [null, 10:05, 10:01] becomes [null, 10:01, 10:05].
        Collections.sort(messages, (a, b) -> {
            if (a.getTimeStamp() == null || b.getTimeStamp() == null) {
                return a.getTimeStamp() == null ? (b.getTimeStamp() == null ? 0 : -1) : 1;
            }
            return a.getTimeStamp().compareTo(b.getTimeStamp());
        });
        messagesAdapter.notifyDataSetChanged();
        // The list always holds at least the message itself, so the index is never negative.
        messagesView.scrollToPosition(messages.size() - 1);

        EventList events = message.getMessageEvent();
        // The event card needs the event flag and at least one event in the list.
        eventCard.setVisibility(message.isEvent() && events != null && events.getEvents() != null && !events.getEvents().isEmpty() ? View.VISIBLE : View.GONE);
        // A sender of type 0 is not a person one can write to (e.g. a system message).
        composeCard.setVisibility(message.isAllowCollatedReply() || message.getSenderType() > 0 ? View.VISIBLE : View.GONE);

        // Only a message that had status 1 when passed in is marked read on the server.
        if (status == 1) {
            wilmaClient.markMessageRead(this, serverUrl(), cookies(), message);
        }
        // The list that opened the viewer moves the message out of its unread folder.
        resultIntent.putExtra("position", position);
        setResult(RESULT_OK, resultIntent);
    }

    // ---------------------------------------------------------------- events

    /**
     * A single event opens the join dialog directly; several are offered in the time picker
     * first.
     */
    private void openEvents() {
        // Nothing happens when the message has no events.
        final EventList events = message.getMessageEvent();
        if (events == null || events.getEvents() == null || events.getEvents().isEmpty()) {
            return;
        }
        if (events.getEvents().size() == 1) {
            openEvent(events.getEvents().get(0), events);
        } else {
            TimePickerSheet picker = new TimePickerSheet();
            picker.setTimeList(events);
            picker.setListener(this::openEvent);
            picker.show(getSupportFragmentManager(), picker.getTag());
        }
    }

    /**
     * The dialog sends the choice itself; once the server has it, the thread reloads so the new
     * state shows.
     */
    private void openEvent(CalendarEvent event, EventList group) {
        EventJoinDialogFragment dialog = new EventJoinDialogFragment();
        dialog.setEventData(event, group);
        // Dismissing the dialog reloads the thread, whether or not a choice was sent.
        dialog.setDismissListener(this::refreshMessages);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    // ---------------------------------------------------------------- replying

    /**
     * Builds the reply as the compose screen does: the text as HTML with smileys as images, links
     * wrapped, and each uploaded attachment appended as a link.
     */
    private void onSendClick() {
        // Ends any IME composing state before the text is read.
        messageEditText.clearComposingText();
        // A reply may have text, attachments or both; text that is only whitespace with no
        // attachments is refused.
        if (messageEditText.getText().toString().trim().isEmpty() && attachments.isEmpty()) {
            messageEditText.setError(getString(R.string.wilma_no_content_error));
            return;
        }
        // The paragraph flag wraps each line of the text in its own paragraph.
        String content = SmileyConverter.smileysToImages(HtmlCompat.toHtml(messageEditText.getText(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
        content = content.replaceAll("(?:https|http)://([\\w/%.\\-?&=!#]+(?!.*\\[/))", "<a href=\"$0\">$1</a>");
        StringBuilder contentBuilder = new StringBuilder(content);
        // Each attachment closes the current paragraph, adds its link and opens a new paragraph.
        for (FileInfo attachment : attachments) {
            contentBuilder.append('\n')
                    .append("</p>")
                    .append("<a href=\"")
                    .append(attachment.getUiUrl())
                    .append("\">")
                    .append(attachment.getFilename())
                    .append("</a>\n")
                    .append("<p>");
        }
        content = contentBuilder.toString();
        // Attachments go with this reply only; the list is emptied once they are in the content.
        attachments.clear();
        attachmentsAdapter.notifyDataSetChanged();

        // A local id such as "reply" plus 32 uppercase hex digits, used until the stored reply
        // replaces the row.
        String pendingId = "reply" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        Message2 pending = new Message2(pendingId, content, new Date(), userInfo.getPrimusId(), userInfo.getType(), userInfo.getName());
        messages.add(pending);
        // This index is sent with the request and comes back in onReplyLoaded or onMessageSent.
        final int index = messages.size() - 1;
        messagesAdapter.notifyItemInserted(index);
        messagesView.scrollToPosition(index);
        // Clearing the box fires the text watcher, which switches the toggle back to attach.
        messageEditText.setText(null);
        sendReplyContent(index, pending, content);
    }

    /**
     * Collated replies go to the thread; otherwise the reply is a new message to the sender, as
     * the notification reply does.
     */
    private void sendReplyContent(int index, Message2 pending, String content) {
        // The sending status lets onError find this row and mark it failed.
        pending.setSendStatus(Message2.sendingStatus);
        messagesAdapter.notifyItemChanged(index);
        if (message.isAllowCollatedReply()) {
            wilmaClient.sendReply(this, index, serverUrl(), cookies(), message, content, formRole());
        } else {
            List<Recipient> recipients = new ArrayList<>();
            recipients.add(senderRecipient(message));
            wilmaClient.sendMessage(this, index, serverUrl(), cookies(), getString(R.string.msgviewer_reply_subject, message.getSubject()),
                    content, recipients, new MessageFlags(true, true), formRole());
        }
    }

    /**
     * Sender types 1 to 5 map to the recipient types; a guardian is addressed as
     * "senderId_guardianId".
     */
    private static Recipient senderRecipient(Message3 msg) {
        // Sender types other than 1 to 5 leave the recipient type empty.
        String type = "";
        switch (msg.getSenderType()) {
            case 1:
                type = "r_teacher";
                break;
            case 2:
                type = "r_student";
                break;
            case 3:
                type = "r_personnel";
                break;
            case 4:
                type = "r_guardian";
                break;
            case 5:
                type = "r_instructor";
                break;
            default:
                break;
        }
        // For example, a guardian sender with id 17 and password id 3 is addressed as "17_3".
        if (msg.getSenderType() == 4) {
            return new Recipient(msg.getSenderId() + "_" + msg.getSenderPasswdId(), type, msg.getSenderGuardianName(), "",
                    null, true, false, new ArrayList<>(), new ArrayList<>());
        }
        return new Recipient(String.valueOf(msg.getSenderId()), type, msg.getSender(), "", null, true, false, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * The stored reply replaces the pending one at the index it was sent with.
     */
    @Override
    public void onReplyLoaded(int code, int index, Message3 repliedTo, Message2 reply) {
        // The index comes back from the request, so it is checked before use.
        if (index >= 0 && index < messages.size()) {
            reply.setSendStatus(Message2.sentStatus);
            messages.set(index, reply);
            messagesAdapter.notifyItemChanged(index);
        }
        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_reply_sent), 2000);
    }

    @Override
    public void onMessageSent(String response, Message3 sent, int index, int code) {
        if (index >= 0 && index < messages.size()) {
            // Unlike onReplyLoaded, the pending row keeps its own content and only its status
            // changes.
            messages.get(index).setSendStatus(Message2.sentStatus);
            messagesAdapter.notifyItemChanged(index);
        }
        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_reply_sent), 2000);
    }

    // ---------------------------------------------------------------- attachments

    private void onAttachClick() {
        // Below Android 10 the storage permission is asked for first; a grant continues in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
        } else {
            openFilePicker();
        }
    }

    private void openFilePicker() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        chooseFile.setType("*/*");
        pickFileLauncher.launch(Intent.createChooser(chooseFile, getString(R.string.select_file)));
    }

    private void onFilePicked(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        Intent data = result.getData();
        showUploadSheet();
        // More than one picked file goes up as one list; paths that cannot be resolved are
        // skipped.
        if (data.getClipData() != null && data.getClipData().getItemCount() > 1) {
            List<File> files = new ArrayList<>();
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                String path = Timetable.getFilePath(this, clipData.getItemAt(i).getUri());
                if (path != null) {
                    files.add(new File(path));
                }
            }
            wilmaClient.requestUploadKey(new TextSendListener(this, files));
        } else {
            // A single pick may arrive either as one ClipData item or as the intent's data.
            Uri uri = data.getClipData() != null ? data.getClipData().getItemAt(0).getUri() : data.getData();
            if (uri == null) {
                // Without a uri there is nothing to upload, so the sheet opened above is closed
                // again.
                if (sheetDialog.getDialog() != null) sheetDialog.getDialog().dismiss();
                return;
            }
            // The upload key is requested first, and the listener given here receives it.
            wilmaClient.requestUploadKey(new AttachmentSendListener(this, uri));
        }
    }

    /**
     * The sheet the upload listeners report into: first the signing step, then the upload
     * percentage.
     */
    private void showUploadSheet() {
        sheetDialog = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_uploading_file))
                .setMessage(getString(R.string.wilma_please_wait))
                .setProgressVisible(true)
                .build();
        sheetDialog.show();
        if (sheetDialog.getDialog() != null) {
            // Not cancelable, so the sheet cannot be dismissed while an upload runs.
            sheetDialog.getDialog().setCancelable(false);
        }
        sheetDialog.getProgressBar().setIndeterminate(true);
    }

    /**
     * Signing done: the bar becomes determinate with room for max percent (scaled by 100 so the
     * animation moves smoothly).
     */
    final void setEncryptProgress(ProgressBar progressBar, int max) {
        progressBar.setIndeterminate(false);
        // For example, max 100 gives a bar maximum of 10000, and 37 percent later sets progress
        // 3700.
        progressBar.setMax(max * 100);
    }

    /**
     * Animates the bar to the uploaded percentage, on the same scale as setEncryptProgress.
     */
    final void setUploadProgress(ProgressBar progressBar, int percent) {
        // Moves from the current position to the new one over 500 ms, slowing down at the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), percent * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * The uploaded files are listed under the reply box and linked into the next reply.
     */
    @Override
    public void onFilesLoaded(List<FileInfo> files, int code) {
        if (sheetDialog != null && sheetDialog.getDialog() != null) {
            sheetDialog.getDialog().dismiss();
        }
        for (FileInfo file : files) {
            attachments.add(file);
            attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
        }
        if (!attachments.isEmpty()) {
            // Attachments alone make a reply, so send is shown even while the text box is empty.
            buttonToggle.setDisplayedChild(sendButton);
        }
    }

    @Override
    public void onFileLoaded(FileInfo file, int code) {
        onFilesLoaded(Collections.singletonList(file), code);
    }

    /**
     * Downloads pendingAttachment into Downloads; after the write permission is granted
     * onRequestPermissionsResult calls this again.
     */
    private void downloadAttachment() {
        if (pendingAttachment == null) {
            return;
        }
        // The downloader drives this horizontal dialog while it downloads.
        ProgressDialog downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage(getString(R.string.wilma_downloading_attachment));
        AttachmentDownloader downloader = new AttachmentDownloader(this, downloadDialog, new AttachmentDownloader.DownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_attachment_downloaded), 2500);
                // The holders open files that are already in Downloads.
                messagesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDownloadError(String error) {
                // A permission error on Android 6 or later without the write permission asks for
                // it; a grant calls downloadAttachment again with the same pendingAttachment.
                if (error != null && error.contains("Permission denied") && Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MessageViewer.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_DOWNLOAD);
                } else {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), "Error: " + error, 2500);
                }
            }
        });
        // The returned task is kept so onDestroy can cancel it.
        attachmentDownloadTask = downloader.execute(pendingAttachment.getDownloadUrl());
    }

    @Override
    public void onAttachmentDownload(int index, FileInfo file, String targetPath) {
        pendingAttachment = file;
        downloadAttachment();
    }

    /**
     * Tapping an attachment waiting under the reply box removes it from the reply.
     */
    @Override
    public void onAttachmentView(int index, FileInfo file) {
        // indexOf matches by FileInfo.equals; a file not in the list is ignored.
        int at = attachments.indexOf(file);
        if (at >= 0) {
            attachments.remove(at);
            attachmentsAdapter.notifyItemRemoved(at);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts; for the storage request that is WRITE_EXTERNAL_STORAGE,
        // the first permission asked for.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSIONS_REQUEST_STORAGE && granted) {
            openFilePicker();
        } else if (requestCode == PERMISSIONS_REQUEST_DOWNLOAD && granted) {
            downloadAttachment();
        }
    }

    // ---------------------------------------------------------------- archive and delete

    private void archiveMessage() {
        progressLayout.setVisibility(View.VISIBLE);
        wilmaClient.archiveMessage(this, serverUrl(), cookies(), message, formRole());
    }

    @Override
    public void onMessageArchived(int code) {
        progressLayout.setVisibility(View.GONE);
        // The local copy is moved to "archive" only after the server confirms.
        message.setFolder("archive");
        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_message_archived), 2500);
    }

    /**
     * The delete token goes back to the list, which offers the undo.
     */
    private void deleteMessage() {
        final SheetDialog deleting = new SheetDialog.Builder(this)
                .setTitle(getString(R.string.msgviewer_deleting))
                .setMessage(getString(R.string.wilma_please_wait))
                .setProgressVisible(true)
                .build();
        deleting.show();
        List<Message3> toDelete = new ArrayList<>();
        toDelete.add(message);
        wilmaClient.deleteMessages(new WilmaClient2.UndoCallbacks() {
            @Override
            public void onError(HashMap<String, String> errors, int code) {
                if (deleting.getDialog() != null) deleting.getDialog().dismiss();
                showError(errors, code);
            }

            @Override
            public void onMessageDeleted(int code, String token) {
                if (deleting.getDialog() != null) deleting.getDialog().dismiss();
                resultIntent.putExtra("position", position);
                resultIntent.putExtra("deletetoken", token);
                // A result code other than RESULT_OK tells the list this was a delete, so it can
                // offer the undo with the token.
                setResult(Message3.DEFAULT_TYPE_SEVEN, resultIntent);
                finish();
            }
        }, serverUrl(), cookies(), toDelete, formRole());
    }

    // ---------------------------------------------------------------- errors and session

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        // A reply that was on its way is marked failed; tapping it sends it again.
        for (int i = 0; i < messages.size(); i++) {
            if (Message2.sendingStatus.equals(messages.get(i).getSendStatus())) {
                messages.get(i).setSendStatus(Message2.failedStatus);
                messagesAdapter.notifyItemChanged(i);
            }
        }
        showError(errors, code);
    }

    /**
     * Shows the error with the usual retry, sign-in and password choices. Before the thread has
     * loaded, dismissing the dialog closes the viewer.
     */
    void showError(HashMap<String, String> errors, int code) {
        // No dialog is shown on a finishing screen; runOnUiThread runs the rest at once on the UI
        // thread and posts it otherwise.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            progressLayout.setVisibility(View.GONE);
            SessionDialogs.showCancelableRetryDialog(MessageViewer.this, errors, new SessionDialogs.DismissableSessionCallback() {
                @Override
                public void onRetry(View view) {
                    // Retry reloads with the same session, without signing in again.
                    refreshMessages();
                }

                @Override
                public void onSuccess() {
                    refreshSession();
                }

                @Override
                public void onPasswordEntered(String password) {
                    // The new password is stored on the account before the sign-in that uses it.
                    accountRepository.setPassword(password, account);
                    refreshSession();
                }

                @Override
                public void onRedirect() {
                    startAuthorization(accountRepository.getSettings(account));
                }

                @Override
                public void onScheduleMissing() {
                    // The password dialog signs in itself, so success only reloads the profile,
                    // drops the broadcast's session and reloads the thread.
                    PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                        @Override
                        public void onCancelled() {
                            if (!loaded) finish();
                        }

                        @Override
                        public void onSuccess() {
                            loadProfile();
                            clearSessionOverride();
                            refreshMessages();
                        }
                    }, account);
                }

                @Override
                public void onDismiss() {
                    if (!loaded) finish();
                }
            });
        });
    }

    /**
     * After a new sign-in the profile's fresh session replaces the one the broadcast carried.
     */
    private void clearSessionOverride() {
        serverOverride = null;
        cookiesOverride = null;
    }

    /**
     * Signs in again with the stored credentials, stores the new session on the account and
     * reloads the thread.
     */
    private void refreshSession() {
        // The progress bar is made indeterminate only when the sheet was actually shown.
        final SheetDialog dialog = new SheetDialog.Builder(this).setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        if (dialog.show() != null) {
            dialog.getProgressBar().setIndeterminate(true);
        }
        accountRepository.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onError(HashMap<String, String> errors, int code) {
                if (dialog.getDialog() != null) dialog.getDialog().dismiss();
                showError(errors, code);
            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                if (dialog.getDialog() != null) dialog.getDialog().dismiss();
                if (nonStandardAuth) {
                    // With a notification account the form fields are written for that account,
                    // not the current one.
                    WilmaFormUtils.writeFormFieldsForUser(response, accountRepository, new RoleStore(MessageViewer.this), account);
                } else {
                    WilmaFormUtils.writeFormFields(response, accountRepository, new RoleStore(MessageViewer.this));
                }
                // The new cookies are stored on the account so loadProfile picks them up.
                accountRepository.putUserData(AuthenticatorService.allKeys[5], cookies, account);
                loadProfile();
                // The caller's mailbox role carried the old session's form key, so the fresh
                // profile's role is used from now on.
                mailboxRole = null;
                clearSessionOverride();
                refreshMessages();
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {
            }
        });
    }

    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        // The new authorisation state is stored before signing in again with it.
        accountRepository.setAuthState(account, state);
        refreshSession();
    }

    @Override
    public void onAuthError(AuthorizationException error, HashMap<String, String> errors) {
        super.onAuthError(error, errors);
        showError(errors, 665);
    }

    // ---------------------------------------------------------------- new messages

    /**
     * A new message in this thread reloads it; any other offers a snackbar that opens it.
     */
    private void registerNewMessageReceiver() {
        receiverRegistry = new ReceiverRegistry(this);
        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("message")) {
                    return;
                }
                Object incoming = intent.getSerializableExtra("message");
                // The message ids are compared, so a broadcast for this same thread reloads it
                // instead of offering a snackbar.
                if (incoming instanceof Message3 && ((Message3) incoming).getId() == message.getId()) {
                    refreshMessages();
                    return;
                }
                AppUtils.showSnackbarWithAction(findViewById(android.R.id.content), getString(R.string.wilma_new_message_owc),
                        getString(R.string.wilma_open_message), view -> {
                            Intent open = new Intent(MessageViewer.this, MessageViewer.class);
                            // All extras are copied, so the new viewer also gets the broadcast's
                            // server and cookies.
                            open.putExtras(intent.getExtras());
                            startActivity(open);
                        }, 5600);
            }
        };
        // The registry registers and remembers the receiver for this action string.
        receiverRegistry.register(newMessageReceiver, new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE"));
    }

    // ---------------------------------------------------------------- menu and lifecycle

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.msgviewerRefresh) {
            refreshMessages();
            return true;
        } else if (id == R.id.msgviewerArchive) {
            archiveMessage();
            return true;
        } else if (id == R.id.msgviewerDelete) {
            deleteMessage();
            return true;
        } else if (id == R.id.msgviewerPublishKey) {
            publishKey();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only finishes; any result already set is delivered as it is.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The running download is cancelled and the receiver unregistered before the activity goes
        // away.
        if (attachmentDownloadTask != null) {
            attachmentDownloadTask.cancel(true);
        }
        if (newMessageReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(newMessageReceiver)) {
            receiverRegistry.unregister(newMessageReceiver);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- unused DataListener results

    @Override
    public void onMessageUnarchived(int code) {
        // Keeps the local folder in line with the server after an unarchive.
        message.setFolder("inbox");
    }

    @Override
    public void onMessagesMarkedRead(int code) {
        message.withStatus(0);
    }

    @Override
    public void onMessageSent(int code) {
    }

    @Override
    public void onMessagesLoaded(List<Message3> list, String folder, int code) {
    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> recipients, int code) {
    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails details, int code) {
    }

    @Override
    public void onMessageRestored(int code, boolean queued) {
    }
}
