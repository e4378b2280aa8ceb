/*
 * Runs the screen for writing a new message, replying in the thread that the first send creates,
 * or finishing a saved draft. onCreate either restores a saved bundle or reads the launch extras,
 * then wires the views and loads the recipient list, from the local cache through
 * LoadRecipientsTask or from the server through WilmaClient2; onGuardianDetailsLoaded and
 * onTeachersLoaded build the lists, cache them and fill the chip field. A send turns the editor
 * text into HTML, appends attachment links, may encrypt the result, and adds a placeholder
 * Message2 whose list index travels with the request so onMessageSent, onReplyLoaded or onError
 * can update that row. The flags messageSent and draftLoaded, shared by most methods, switch
 * between compose, reply and draft behaviour. Leaving goes through handleExit, which may offer to
 * save or update a draft before the screen closes.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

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

import app.wilma.adapters.AttachmentAdapter;
import app.wilma.adapters.CourseAdapter;
import app.wilma.adapters.MessageAdapter;
import app.wilma.adapters.MessageViewHolder2;
import app.wilma.adapters.RecipientsAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.views.AnimatingToggle;
import com.hootsuite.nachos.ChipInfo;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.chip.Chip;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import app.chat.AttachmentDownloader;
import app.chat.ColorUtils;
import app.chat.RecipientJson;
import app.chat.ShowcasePrefs;
import app.chat.SmileyConverter;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.ClassGuardianRecipient;
import app.model2.ClassRecipient;
import app.model2.FileInfo;
import app.model2.Group;
import app.model2.Recipient;
import app.model2.Guardian;
import app.model2.GuardianGroup;
import app.model2.IndexEntry;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.MessageFlags;
import app.model2.PersonnelRecipient;
import app.model2.RecipientGroup;
import app.model2.GuardianDetails;
import app.model2.RecipientList;
import app.model2.Role;
import app.model2.Student;
import app.model2.StudentRecipient;
import app.model2.TeacherRecipient;

import avatar.AvatarRepository;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

import app.messages2.MessageDetailsSheet;
import app.messages2.MessageSettingsSheet;
import app.messages2.RoleSelectSheet;
import app.messages2.SubjectSheet;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;
import app.dialog.SheetDialog;

import app.wilma.WilmaClient2;
import roles.RoleStore;
import app.crypto.EncryptedMessage;
import app.crypto.KeyManager;
import account.AccountRepository;
import account.SyncConfig;
import account2.SchoolAccount;
import app.session.SessionDialogs;
import mfa.MfaDialog;
import loaders.RecipientLoader;
import password.PasswordDialog;

public class ComposeMessageActivity extends SignInActivity2 implements WilmaClient2.DataListener, RoleSelectSheet.RolesChosenListener, SubjectSheet.SubjectListener, MessageSettingsSheet.SettingsListener, WilmaClient2.ExcuseStatusListener, AttachmentAdapter.AttachmentListener {
    final String className = getClass().getSimpleName();

    /**
     * Request code for the storage permissions asked in onAttachClick; when the first result is
     * granted, onRequestPermissionsResult opens the file picker itself, with multiple selection
     * allowed.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 12456;
    /**
     * Request code for the write permission asked after a download fails with a permission error;
     * on grant, onRequestPermissionsResult calls downloadAttachment again for the same
     * pendingAttachment.
     */
    private static final int MY_PERMISSIONS_REQUEST_DOWNLOAD = 487;

    // Session stuff
    WilmaClient2 messageApi;
    /**
     * Current profile holding the server URL, cookies and form role passed to every server call
     * here; it is re-read from accountRepo in setupToolbar, onResume, after sign-in and after a
     * password prompt.
     */
    ChildProfile authParams;
    private AccountRepository accountRepo;
    /**
     * Used here to write recipient JSON to files and read it back, so that only file ids travel
     * between this screen and RecipientsPickerActivity.
     */
    private AvatarRepository recipientSerializer;
    /**
     * Receives the role list from the login response in onLoaded.
     */
    private RoleStore contactStore;
    /**
     * Cache for the recipient list of the current account and profile: loadRecipients and
     * LoadRecipientsTask check and read it, and SaveRecipientsTask writes it. It is created in
     * setupMessagesAdapter, which onCreate runs before loadRecipients.
     */
    private RecipientLoader recipientLoader;
    // Recipient stuff
    private NachoTextView recipientsView;

    // Subject stuff
    private String subject = "";
    /**
     * Editor length seen by the previous updateSendButtonState call, kept in a one-element array;
     * the buttons swap only when the length crosses zero.
     */
    private final int[] lastTextLength = {0};
    /**
     * Flags sent with new messages and drafts; MessageSettingsSheet replaces them through
     * onSettingsChanged, and they survive recreation through the saved bundle.
     */
    private MessageFlags messageSettings = new MessageFlags(false, false);
    /**
     * Set from the "forward" extra; onMessageSent then returns the sent message as
     * "forwardmessage" instead of "outboxmessage".
     */
    private boolean forwarding = false;

    // Encryption stuff
    private KeyManager encryptor;
    /**
     * Becomes true only when key generation finishes in startEncryption and false when the menu
     * item is tapped again. While true, onSendClick and both draft handlers pass the body through
     * encryptContent and stop when it returns null.
     */
    private boolean encryptEnabled = false;
    /**
     * True when the screen was opened with the "draft" extra. It makes onRecipientsLoaded fetch
     * the draft, onSendClick call sendNewMessage with the draft id, handleExit compare the text
     * against the draft, and onMessageSent return the draft's position.
     */
    private boolean draftLoaded = false;
    /**
     * One Intent reused for every setResult call, so extras put for an earlier result stay in it
     * when a later result is set.
     */
    private final Intent resultIntent = new Intent();
    private BroadcastReceiver newMessageReceiver;
    private ReceiverRegistry localBroadcastManager;
    /**
     * Flat list of every recipient, feeding the chip dropdown and the duplicate checks;
     * setupRecipientsAdapter removes disabled entries from this same list.
     */
    private final ArrayList<Recipient> recipients = new ArrayList<>();
    /**
     * Recipients grouped by kind for the pickers; a group of type "r_class" makes
     * openRecipientPicker use the full picker activity.
     */
    private final List<RecipientGroup> recipientGroups = new ArrayList<>();
    /**
     * Rows of the conversation list, owned by messagesAdapter; positions in it are passed with
     * each send and come back in the callbacks.
     */
    private final List<Message2> messages = new ArrayList<>();
    private MessageAdapter messagesAdapter;
    // UI Elements
    private RecyclerView messagesView;
    private EditText messageEditText;
    private AnimatingToggle attachToggle;
    private CardView recipientsCard;
    private ImageButton sendButton;
    private ImageButton attachButton;
    private Toolbar toolbar;
    private ImageView selectRecipientsButton;
    // Data storage
    private boolean messageSent = false;
    /**
     * Uploaded or forwarded files; onSendClick embeds them as links in the body and then clears
     * the list. restoreState replaces the list object before setupToolbar binds attachmentsAdapter
     * to it.
     */
    private List<FileInfo> attachments = new ArrayList<>();
    /**
     * The thread returned by the server after the first send; sendReply targets it and
     * forwardMessage takes its subject.
     */
    private Message3 message;
    /**
     * Last body built: onSendClick writes HTML, handleExit writes plain text with <br> line
     * breaks, and the draft handlers send what handleExit left here.
     */
    private String content;
    private ImageButton attachInboxButton;
    private RecyclerView attachmentsView;
    private AttachmentAdapter attachmentsAdapter;
    /**
     * Window position of the attach toggle, recomputed on each focus change and kept in the saved
     * bundle.
     */
    private int[] positionArray;
    /**
     * True until the recipient list has first arrived from the server. While true, dismissing an
     * error dialog closes the screen and retrying reloads the recipients; a restored bundle
     * without the key gives false.
     */
    private boolean firstLoad = true;
    private Message3 draftMessage;
    /**
     * Position string received with a draft and handed back with the sent result; it keeps this
     * default when no draft was opened.
     */
    private String draftPosition = "-1_-1";
    /**
     * Running attachment download, cancelled in onDestroy.
     */
    private AsyncTask attachmentDownloadTask;
    /**
     * Timer repeating sync requests after a send, cancelled in onDestroy.
     */
    private Timer syncTimer;
    /**
     * Recipient loading dialog, rebuilt by every loadRecipients call and dismissed by
     * LoadRecipientsTask, onRecipientsLoaded, onMessageLoaded or onError.
     */
    private SheetDialog loadingDialog;
    /**
     * Upload dialog for the newest file upload, dismissed by onFilesLoaded or onError.
     */
    SheetDialog sendingDialog;
    private View.OnClickListener attachClickListener;
    private View.OnClickListener sendClickListener;
    /**
     * Action mode of the conversation list's multi-selection, set in onSelectionModeStarted and
     * finished when the selection becomes empty.
     */
    private ActionMode actionMode;

    /**
     * Called by MessageSettingsSheet; the new flags are used by the next send or draft save.
     */
    @Override
    public void onSettingsChanged(MessageFlags flags) {
        this.messageSettings = flags;
    }

    /**
     * Writes a recipient list to the cache on a background thread. Errors are only printed, so a
     * failed write just means the next non-forced load finds no cache and asks the server.
     */
    private class SaveRecipientsTask extends AsyncTask<String, Void, String> {

        private final RecipientList recipientList;

        public SaveRecipientsTask(RecipientList recipientList) {
            this.recipientList = recipientList;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                recipientLoader.saveRecipients(this.recipientList, accountRepo.getCurrentAccount(), authParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the cached recipient list off the main thread. It yields null when no cache exists or
     * reading throws, and onPostExecute then falls back to the server.
     */
    private class LoadRecipientsTask extends AsyncTask<String, Void, RecipientList> {

        @Override
        protected RecipientList doInBackground(String... strings) {
            try {
                if (recipientLoader.hasCachedRecipients(accountRepo.getCurrentAccount(), authParams)) {
                    return recipientLoader.loadRecipients(accountRepo.getCurrentAccount(), authParams);
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(RecipientList recipientList) {
            if (recipientList == null) {
                // The cache could not be read, so the server is asked instead. The same loading
                // dialog stays in use; the delayed show in loadRecipients and onRecipientsLoaded
                // or onError handle it.
                messageApi.loadRecipientsFromApi(ComposeMessageActivity.this, authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.toFormRole());
                return;
            }
            // Both lists are cleared first so that a repeated load replaces entries instead of
            // adding duplicates.
            recipientGroups.clear();
            recipients.clear();
            recipientGroups.addAll(recipientList.getRecipientGroups());
            recipients.addAll(recipientList.getRecipients());
            // The dialog is shown only by the 400 ms delayed task in loadRecipients, so a fast
            // cache read may finish before it appears; onRecipientsLoaded sets recipientsLoaded,
            // which stops that late show.
            if (loadingDialog != null && loadingDialog.getDialog() != null && loadingDialog.getDialog().isShowing()) {
                loadingDialog.getDialog().dismiss();
            }
            onRecipientsLoaded();

        }
    }

    /**
     * Handles both picker result forms: several chosen files arrive as ClipData items, one file as
     * the intent's data URI. Each URI is uploaded on its own through onFileResult.
     */
    private final ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    Uri contentUri;
                    if (data.getClipData() != null) {
                        ClipData mClipData = data.getClipData();
                        for (int count = 0; count < mClipData.getItemCount(); count++) {
                            ClipData.Item item = mClipData.getItemAt(count);
                            contentUri = item.getUri();
                            onFileResult(contentUri);
                        }
                    } else {
                        contentUri = data.getData();
                        onFileResult(contentUri);
                    }
                }
            }
    );

    /**
     * Starts the upload of one picked file; the result arrives in onFilesLoaded or onError. Before
     * the first send a non-cancelable progress sheet is shown, while in reply mode the upload runs
     * without a dialog.
     */
    private void onFileResult(Uri contentUri) {
        if (!messageSent) {
            messageApi.uploadFile(this, contentUri, getContentResolver().getType(contentUri), authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.toFormRole());
            sendingDialog = new SheetDialog.Builder(this)
                    .setTitle(getString(R.string.wilma_uploading_file))
                    .setMessage(getString(R.string.wilma_please_wait))
                    .build();
            sendingDialog.show();
            sendingDialog.getDialog().setCancelable(false);
            sendingDialog.setProgressVisible(true);
        } else {
            messageApi.uploadFile(this, contentUri, getContentResolver().getType(contentUri), authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.toFormRole());
        }
    }

    /**
     * The picker activity returns the file id of the chosen recipients under "selected";
     * onRecipientsPicked reads it.
     */
    private final ActivityResultLauncher<Intent> recipientsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onRecipientsPicked);

    /**
     * Result of a nested compose screen opened by forwardMessage; onForwardResult passes it on.
     */
    private final ActivityResultLauncher<Intent> forwardLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onForwardResult);

    /**
     * One send from this screen, handed to TextSendHandler and AttachmentSendHandler so that their
     * signing and upload steps reach the activity's client, session and dialogs.
     */
    static class SendAction {
        final ComposeMessageActivity activity;

        SendAction(ComposeMessageActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Selection menu for the editor adding bold, italic or underline spans to the selected range;
     * HtmlCompat.toHtml in onSendClick later turns these spans into HTML tags.
     */
    class TextFormatCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater mi = actionMode.getMenuInflater();
            mi.inflate(R.menu.messagebox, menu);
            // Select all is removed from the custom menu.
            menu.removeItem(android.R.id.selectAll);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem inputMenuItem) {
            String.format("onActionItemClicked item=%s/%d", inputMenuItem.toString(), inputMenuItem.getItemId());
            int start = messageEditText.getSelectionStart();
            int end = messageEditText.getSelectionEnd();
            CharacterStyle cs;
            messageEditText.clearComposingText();
            // The span is added to a copy of the text, and setText puts the copy back into the
            // editor, which also runs the text watcher.
            Spannable str = new SpannableStringBuilder(messageEditText.getText());

            if (inputMenuItem.getItemId() == R.id.bold) {
                cs = new StyleSpan(Typeface.BOLD);
                str.setSpan(cs, start, end, 1);
            } else if (inputMenuItem.getItemId() == R.id.italic) {
                cs = new StyleSpan(Typeface.ITALIC);
                str.setSpan(cs, start, end, 1);
            } else if (inputMenuItem.getItemId() == R.id.underline) {
                cs = new UnderlineSpan();
                str.setSpan(cs, start, end, 1);
            } else {
                return false;
            }

            messageEditText.setText(str);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    }

    /**
     * Downloads pendingAttachment with a horizontal progress dialog. An error text containing a
     * permission-denied IOException, on API 23 or higher without write permission, asks for it;
     * onRequestPermissionsResult then calls this method again. Every other error is shown in a
     * snackbar.
     */
    private void downloadAttachment() {

        ProgressDialog downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Horizontal);
        downloadDialog.setMessage(getString(R.string.wilma_downloading_attachment));

        AttachmentDownloader downloader = new AttachmentDownloader(this, downloadDialog, new AttachmentDownloader.DownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_attachment_downloaded), 2500);
            }

            @Override
            public void onDownloadError(String error) {
                if (error.contains("java.io.IOException: Permission denied")) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ComposeMessageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_DOWNLOAD);
                        } else {
                            AppUtils.showSnackbar(findViewById(android.R.id.content), "Error: " + error, 2500);
                        }

                    } else {
                        AppUtils.showSnackbar(findViewById(android.R.id.content), "Error: " + error, 2500);
                    }
                } else {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), "Error: " + error, 2500);
                }
                new StringBuilder().append("Attachment download error: ").append(error);
            }
        });
        attachmentDownloadTask = downloader.execute(pendingAttachment.getDownloadUrl());
        new StringBuilder().append("Attachment download url: ").append(pendingAttachment.getDownloadUrl());
    }

    /**
     * Listens on the local registry for new-message broadcasts. Only intents carrying a "message"
     * extra show a snackbar, whose action opens MessageViewer with all extras of the broadcast
     * copied over; onDestroy unregisters the receiver.
     */
    private void registerNewMessageReceiver() {
        localBroadcastManager = new ReceiverRegistry(this);
        newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(
                            findViewById(android.R.id.content), getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message), view -> showMessage(intent, view), 5600);
                }
            }

            private void showMessage(Intent intent, View view) {
                final Intent intent1 = new Intent(ComposeMessageActivity.this, MessageViewer.class);
                intent1.putExtras(intent.getExtras());
                startActivity(intent1);
            }
        };
        IntentFilter messageFilter = new IntentFilter("com.example.alrara.wilma.NEW_MESSAGE");
        localBroadcastManager.register(newMessageReceiver, messageFilter);
    }

    /**
     * Creates the conversation adapter and its selection action mode. It also creates
     * recipientLoader, so onCreate must run it before loadRecipients, and the KeyManager from
     * setupToolbar goes into the adapter here because setupToolbar ran while the adapter was still
     * null.
     */
    private void setupMessagesAdapter() {
        messagesAdapter = new MessageAdapter(messages, messageApi, accountRepo, authParams.toFormRole(), this, encryptor, new MessageViewHolder2.MessageActions() {
            @Override
            public void onSelectionChanged(int position, boolean status) {
                // An empty selection ends selection mode and finishes the action mode; with
                // exactly one message selected, the details and forward items are shown, otherwise
                // they are hidden.
                if (messagesAdapter.getSelectedMessages().size() < 1) {
                    messagesAdapter.setSelectionMode(false);
                    messagesAdapter.notifyDataSetChanged();
                    actionMode.finish();
                } else {
                    actionMode.getMenu().findItem(R.id.msgdetails).setVisible(messagesAdapter.getSelectedMessages().size() == 1);
                    actionMode.getMenu().findItem(R.id.forwardmsg).setVisible(messagesAdapter.getSelectedMessages().size() == 1);
                }
            }

            @Override
            public void onSelectionModeStarted() {
                ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Copy and share both turn each selected message's HTML into plain text
                        // with Jsoup and separate messages by a blank line.
                        if (item.getItemId() == R.id.msgcopy) {
                            final List<Message2> selectedMessages = messagesAdapter.getSelectedMessages();
                            StringBuilder copyable = new StringBuilder();
                            for (Message2 s : selectedMessages) {
                                copyable.append(org.jsoup.Jsoup.parse(s.getContentHtml()).text()).append("\n\n");
                            }
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(getString(R.string.wilma_message_alrara), copyable.toString());
                            clipboard.setPrimaryClip(clip);
                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.copied_to_clipboard), 2500);
                        } else if (item.getItemId() == R.id.sharemsg) {
                            final List<Message2> selectedMessages = messagesAdapter.getSelectedMessages();
                            StringBuilder copyable = new StringBuilder();
                            for (Message2 s : selectedMessages) {
                                copyable.append(org.jsoup.Jsoup.parse(s.getContentHtml()).text()).append("\n\n");
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, copyable.toString());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                        } else if (item.getItemId() == R.id.msgdetails) {
                            final List<Message2> selectedMessages = messagesAdapter.getSelectedMessages();
                            if (!selectedMessages.isEmpty()) {
                                final Message2 message2 = selectedMessages.get(0);
                                showMessageDetails(message2);
                            }
                        } else if (item.getItemId() == R.id.forwardmsg) {
                            final List<Message2> selectedMessages = messagesAdapter.getSelectedMessages();
                            if (!selectedMessages.isEmpty()) {
                                final Message2 message2 = selectedMessages.get(0);
                                forwardMessage(message2);
                            }
                        }
                        // Any item tap ends selection mode and closes the action bar.
                        messagesAdapter.setSelectionMode(false);
                        messagesAdapter.notifyDataSetChanged();
                        mode.finish();
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.messageviewer, menu);
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        messagesAdapter.setSelectionMode(false);
                        messagesAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        mode.setTitle("");
                        return false;
                    }
                };
                actionMode = startActionMode(actionModeCallback);
            }

            @Override
            public void onMessageClicked(int position, Message2 message2, int openLevel) {
                if (message2.getSendStatus().equals(Message2.failedStatus)) {
                    resendMessage(position, message2);
                }
            }

            @Override
            public void onAttachmentClicked(FileInfo attachment, int status) {
                pendingAttachment = attachment;
                downloadAttachment();
            }
        }, getSupportFragmentManager(), false);
        RecyclerView.LayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(messagesAdapter);
        accountRepo = AccountRepository.getInstance(this);
        recipientLoader = new RecipientLoader(this);
    }

    /**
     * Slides the window in and out at the right edge over 400 ms; onCreate sets this before
     * setContentView.
     */
    public void setupTransitions() {
        Slide animator = new Slide();
        animator.setSlideEdge(Gravity.RIGHT);
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        getWindow().setExitTransition(animator);
        getWindow().setEnterTransition(animator);
    }

    /**
     * Attachment last tapped in the conversation; downloadAttachment reads it.
     */
    private FileInfo pendingAttachment;

    /**
     * Applies the user's stored accent colors and wires the send, attach and select-recipient
     * buttons. Without a stored accent the theme's primary color is used; a stored string that
     * Color.parseColor cannot read throws IllegalArgumentException. Icon tints come from
     * contrastingTextColor so they stay readable on the accent.
     */
    private void setupComposeViews() {
        selectRecipientsButton.setOnClickListener(this::onSelectRecipientsClick);
        String accentColorStr = accountRepo.getCurrentUserValue(15);
        int accentColor = ColorUtils.resolveAttrColor(this, R.attr.colorPrimary);
        if (accentColorStr != null && !accentColorStr.isEmpty()) {
            accentColor = Color.parseColor(accentColorStr);
        }
        // MULTIPLY tints the toggle background with the accent while keeping its shape's shading.
        attachToggle.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        attachToggle.getBackground().invalidateSelf();
        sendButton.setImageTintList(ColorStateList.valueOf(CourseAdapter.contrastingTextColor(accentColor)));
        attachButton.setImageTintList(ColorStateList.valueOf(CourseAdapter.contrastingTextColor(accentColor)));
        final CardView composeCard = findViewById(R.id.composeCard);
        final EditText composeEditText = findViewById(R.id.messageEditText);
        String cardAccentColor = accountRepo.getCurrentUserValue(16);
        if (cardAccentColor != null && !cardAccentColor.isEmpty()) {
            int cardAccentColorInt = Color.parseColor(cardAccentColor);
            // SRC_IN replaces the card's color with the stored card accent; text, hint and the
            // inbox attach icon get the matching contrasting color.
            composeCard.getBackground().setColorFilter(Color.parseColor(cardAccentColor), PorterDuff.Mode.SRC_IN);
            composeEditText.setTextColor(CourseAdapter.contrastingTextColor(cardAccentColorInt));
            composeEditText.setHintTextColor(CourseAdapter.contrastingTextColor(cardAccentColorInt));
            attachInboxButton.setColorFilter(CourseAdapter.contrastingTextColor(cardAccentColorInt), PorterDuff.Mode.SRC_IN);
        }
        // The attach button and the inbox attach button share one listener, so both open the same
        // permission check and picker.
        attachClickListener = this::onAttachClick;
        sendClickListener = this::onSendClick;
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButtonState(editable);
            }
        });
        sendButton.setOnClickListener(sendClickListener);
        attachButton.setOnClickListener(attachClickListener);
        attachInboxButton.setOnClickListener(attachClickListener);
    }

    /**
     * Besides the toolbar, this creates messageApi, accountRepo and the stores, finds every view
     * and binds the attachments list. restoreState and readIntentExtras use the editor and
     * attachments afterwards, so it must run before them; restoreState calls it after restoring
     * fields so that subtitle and title show the restored state.
     */
    private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(this::onToolbarClick);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        messageApi = WilmaClient2.getInstance(this);
        accountRepo = AccountRepository.getInstance(this);
        contactStore = new RoleStore(this, accountRepo);
        recipientSerializer = new AvatarRepository(this);
        // Before the first send the subtitle reads draft, afterwards outbox.
        toolbar.setSubtitle(messageSent ? getString(R.string.wilma_outbox) : getString(R.string.wilma_draft));

        setTitle(subject != null && !subject.isEmpty() ? subject : getString(R.string.no_subject)); // Set the subject as the title.
        recipientsView = findViewById(R.id.recipients);
        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.setMovementMethod(LinkMovementMethod.getInstance());
        messageEditText.setCustomSelectionActionModeCallback(new TextFormatCallback());
        recipientsCard = findViewById(R.id.recipientsCard);
        messagesView = findViewById(R.id.messagesView);
        sendButton = findViewById(R.id.send_button);
        attachButton = findViewById(R.id.attach_button);
        attachToggle = findViewById(R.id.button_toggle);
        selectRecipientsButton = findViewById(R.id.selectRecipientsBtn);
        attachInboxButton = findViewById(R.id.attachinbox);
        attachmentsView = findViewById(R.id.attachmentsView);
        // The adapter is bound to the attachments list object present now, so code that adds files
        // must add to this same list.
        attachmentsAdapter = new AttachmentAdapter(this, attachments, this, false);
        attachmentsView.setAdapter(attachmentsAdapter);
        attachmentsView.setLayoutManager(new LinearLayoutManager(this));

        // A translationX of 100 pushes the inbox attach button out of view; updateSendButtonState
        // slides it back to 0 when text is typed.
        ObjectAnimator.ofFloat(attachInboxButton, "translationX", 100f).start(); // Hide the button
        if (messageSent) {
            recipientsCard.setVisibility(View.GONE);
        }
        if (ThemeUtils.isDarkMode(this)) {
            ThemeUtils.tintImageWhite(selectRecipientsButton);
        }
        // Overwrites the profile restored from the bundle with the current one from accountRepo.
        authParams = accountRepo.getMergedCurrentProfile();
        // If the KeyManager cannot be built, encryptor stays null and startEncryption tries again.
        try {
            encryptor = new KeyManager(accountRepo, messageApi);
            if (messagesAdapter != null) {
                messagesAdapter.setMessageFilter(encryptor);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats text as encrypted when it parses as a JSON object with an "encryptMethod" key. Plain
     * text such as "hello" throws JSONException and gives false.
     */
    private boolean isEncryptedMessage(String content) {
        try {
            return new org.json.JSONObject(content).has("encryptMethod");
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Shows a picker for the recipients of the new message.
     */
    private void onSelectRecipientsClick(View v) {
        openRecipientPicker();
    }

    /**
     * Without read permission, asks for write and read permission together and leaves opening the
     * picker to onRequestPermissionsResult; with it, opens a chooser for any file type here with
     * multiple selection off.
     */
    private void onAttachClick(View v) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
        } else {
            Intent chooseFile;
            Intent intent;
            chooseFile = new Intent();
            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            chooseFile.setType("*/*");
            chooseFile.setAction(Intent.ACTION_GET_CONTENT);
            intent = Intent.createChooser(chooseFile, getString(R.string.select_file));
            pickFileLauncher.launch(intent);
        }
    }

    /**
     * Sends the editor text: before the first send as a new message (subject and recipients
     * required), afterwards as a reply to message. A placeholder row with sending status is added,
     * its index goes with the request, and the server callback later marks that same row.
     */
    private void onSendClick(View v) {
        messageEditText.clearComposingText();
        // Committing the keyboard's composing text first makes the conversion see the full text;
        // every line becomes its own paragraph, and smileys are then replaced by images.
        content = SmileyConverter.smileysToImages(HtmlCompat.toHtml(messageEditText.getText(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
        // Matches http and https URLs, capturing everything after "://" in group 1. The lookahead
        // at the start skips text followed by a closing </a> before any other tag, so existing
        // links are not wrapped twice; no URL is linked when "[/" appears later in the same HTML
        // line.
        final String urlRegex = "(?![^<]*</a>)(?:https|http)://([\\w/%.\\-?&=!#]+(?!.*\\[/))";
        content = content.replaceAll(urlRegex, "<a href=\"$0\">$1</a>");
        StringBuilder contentBuilder = new StringBuilder(content);
        // Each attachment closes the current paragraph, adds a link from its UI URL with the file
        // name as text, and opens a new paragraph.
        for (FileInfo attachment : attachments) {
            final String fileId = attachment.getFileId();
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
        // encryptContent returns null when a recipient cannot take encrypted mail or encryption
        // fails; the send stops and the editor keeps its text.
        if (encryptEnabled) {
            final String encrypted = encryptContent(content);
            if (encrypted == null) {
                return;
            } else {
                content = encrypted;
            }
        }
        if (messageSent) {
            if (!content.trim().isEmpty()) {
                // Reply placeholders get "reply" plus 32 uppercase hex digits from a random UUID
                // with its hyphens removed.
                String pendingId = "reply" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
                Message2 pendingMessage = new Message2(pendingId, content, new Date(), authParams.getPrimusId(), authParams.getType(), authParams.getName());
                pendingMessage.setSendStatus(Message2.sendingStatus);
                messages.add(pendingMessage);
                messagesAdapter.notifyItemInserted(messages.size() - 1);
                // This index of the placeholder is handed to sendReply and comes back as endCode
                // in onReplyLoaded, which replaces the row.
                final int size = messages.size() - 1;
                String.valueOf(size);
                messagesView.scrollToPosition(size);
                messageEditText.setText(null);
                // Attachments are already embedded in content, so the list is emptied before the
                // request.
                attachments.clear();
                attachmentsAdapter.notifyDataSetChanged();
                messageApi.sendReply(this, size, authParams.getWilmaServerUrl(), authParams.getCookies(), message, content, authParams.toFormRole());
            } else {
                messageEditText.setError(getString(R.string.wilma_no_content_error));
            }
        } else {
            // Checks run in order: an empty subject opens the subject sheet and a missing chip
            // opens the picker, and in both cases nothing is sent until send is pressed again.
            if (!content.trim().isEmpty()) {
                if (subject.isEmpty()) {
                    showSubjectDialog();
                } else if (recipientsView.getAllChips().size() == 0) {
                    openRecipientPicker();
                } else {
                    attachments.clear();
                    attachmentsAdapter.notifyDataSetChanged();
                    Message2 pendingMessage = new Message2("-1", content, new Date(),
                            authParams.getPrimusId(), authParams.getType(), authParams.getName());
                    pendingMessage.setSendStatus(Message2.sendingStatus);
                    messages.add(pendingMessage);
                    // The last adapter position is the placeholder's index, returned to
                    // onMessageSent as oldPosition.
                    messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
                    messagesView.scrollToPosition(messagesAdapter.getItemCount() - 1);
                    messageEditText.setText(null);
                    toolbar.setSubtitle(getString(R.string.wilma_outbox));
                    // A loaded draft is sent through sendNewMessage with the draft's id; a fresh
                    // message goes through sendMessage.
                    if (!draftLoaded) {
                        messageApi.sendMessage(this, messagesAdapter.getItemCount() - 1, authParams.getWilmaServerUrl(), authParams.getCookies(), subject, content, getSelectedRecipients(recipientsView), messageSettings, authParams.toFormRole());
                    } else {
                        messageApi.sendNewMessage(this, messagesAdapter.getItemCount() - 1, authParams.getWilmaServerUrl(), authParams.getCookies(), subject, content, getSelectedRecipients(recipientsView), messageSettings, authParams.toFormRole(), draftMessage.getId());
                    }
                    // Once sending starts, recipients can no longer be changed and the send menu
                    // item is disabled.
                    recipientsCard.setVisibility(View.GONE);
                    sendMenuItem.setEnabled(false);
                }
            } else {
                messageEditText.setError(getString(R.string.wilma_no_content_error));
            }
        }
    }

    /**
     * Tapping the toolbar edits the subject only before the first send.
     */
    private void onToolbarClick(View v) {
        if (!messageSent) {
            showSubjectDialog();
        }
    }

    /**
     * Up navigation follows the same exit path as back.
     */
    private void onNavigationClick(View v) {
        handleExit();
    }

    /**
     * Reads the chosen recipients from the file named in "selected", deletes that file in the
     * background and replaces the chips through onRolesSaved. A parse failure shows a toast and
     * keeps the current chips; a result without "selected" changes nothing.
     */
    private void onRecipientsPicked(ActivityResult result) {
        if (result.getData() != null) {
            if (result.getData().hasExtra("selected")) {
                String bundleReceive = result.getData().getStringExtra("selected");
                List<Recipient> selected;
                try {
                    selected = RecipientJson.parseRecipients(recipientSerializer.readFile(bundleReceive));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_recipients_parse, Toast.LENGTH_LONG).show();
                    return;
                }
                RecipientJson.DeleteFilesTask task = new RecipientJson.DeleteFilesTask(recipientSerializer);
                task.execute(bundleReceive);
                onRolesSaved(selected);
            }
        }
    }

    /**
     * Passes a message forwarded from a nested compose screen on to this screen's caller as
     * "forwardmessage" with RESULT_OK.
     */
    private void onForwardResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            final Intent data = result.getData();
            if (data != null && data.hasExtra("forwardmessage")) {
                resultIntent.putExtra("forwardmessage", data.getSerializableExtra("forwardmessage"));
                setResult(RESULT_OK, resultIntent);
            }
        }
    }

    /**
     * Calls the superclass back handler directly, so handleExit and its prompt are not entered
     * again.
     */
    private void onDiscardDraftClick(SheetDialog dialog, View v) {
        super.onBackPressed();
    }

    /**
     * Saves the text built by handleExit as a new draft. The sheet is locked while the request
     * runs; on success the saved message goes back under "draftmessage" with DEFAULT_TYPE_FIFTEEN
     * and the screen finishes, while a failed encryption unlocks the sheet and stays on screen.
     */
    private void onSaveDraftClick(SheetDialog dialog, View v) {
        dialog.getDialog().setCancelable(false);
        dialog.setDoneLoading(true);
        dialog.getCloseButton().setEnabled(false);
        if (encryptEnabled) {
            final String encrypted = encryptContent(content);
            if (encrypted == null) {
                dialog.getDialog().setCancelable(true);
                dialog.getCloseButton().setEnabled(true);
                dialog.setDoneLoading(false);
                return;
            } else {
                // The encrypted output becomes escaped HTML paragraphs.
                content = Html.toHtml(new SpannableString(encrypted));
            }
        }
        // An empty subject is replaced by the no-subject text; the field itself changes, so a
        // later send will not ask for a subject.
        if (subject.isEmpty()) {
            subject = getString(R.string.no_subject);
        }
        // Only onError and onMessageContentLoaded act in this listener; the others are empty.
        messageApi.saveDraft(new WilmaClient2.DataListener() {
            @Override
            public void onError(HashMap<String, String> errors, int position) {
                dialog.getDialog().dismiss();
                runOnUiThread(() -> {
                    showRetry(errors);
                });
            }

            @Override
            public void onFilesLoaded(List<FileInfo> fileInfo, int position) {
            }

            @Override
            public void onFileLoaded(FileInfo fileId, int position) {
            }

            @Override
            public void onReplyLoaded(int startCode, int endCode, Message3 message, Message2 message2) {
            }

            @Override
            public void onMessageContentLoaded(String otp, Message3 message, int oldPosition, int newPosition) {
                message.getSubject();
                dialog.getDialog().setCancelable(true);
                dialog.getCloseButton().setEnabled(true);
                dialog.setDoneLoading(false);
                resultIntent.putExtra("draftmessage", message);
                setResult(Message3.DEFAULT_TYPE_FIFTEEN, resultIntent);
                dialog.getDialog().dismiss();
                finish();
            }

            @Override
            public void onMessageSent(String message, Message3 message2, int oldPosition, int newPosition) {
            }

            @Override
            public void onMessageLoaded(Message3 message, int position) {
            }

            @Override
            public void onMessagesLoaded(List<Message3> drafts, String drafts_id, int requestCode) {
            }

            @Override
            public void onMessageRestored(int position, boolean success) {
            }

            @Override
            public void onMessagesMarkedRead(int responseCode) {
            }

            private void showRetry(HashMap<String, String> errors) {
                SessionDialogs.showRetryDialog(ComposeMessageActivity.this, errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        // The retry choice here leaves the screen without saving.
                        ComposeMessageActivity.super.onBackPressed();
                    }

                    @Override
                    public void onSuccess() {
                        refreshSession();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepo.setPassword(password, accountRepo.getCurrentAccount());
                        refreshSession();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // After a successful password entry the profile is reloaded and handleExit
                        // runs again, so the save prompt reappears; cancelling leaves the screen.
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                ComposeMessageActivity.super.onBackPressed();
                            }

                            @Override
                            public void onSuccess() {
                                authParams = accountRepo.getMergedCurrentProfile();
                                handleExit();
                            }
                        }, accountRepo.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails list, int reqCode) {
            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> teachers, int reqCode) {
            }

            @Override
            public void onMessageUnarchived(int responseCode) {
            }

            @Override
            public void onMessageArchived(int responseCode) {
            }

            @Override
            public void onMessageSent(int responseCode) {
            }
        }, messagesAdapter.getItemCount() - 1, authParams.getWilmaServerUrl(), authParams.getCookies(), subject, content, getSelectedRecipients(recipientsView), messageSettings, authParams.toFormRole());
    }

    /**
     * Leaves without saving through the superclass handler, skipping handleExit.
     */
    private void onDiscardNewMessageClick(SheetDialog dialog, View v) {
        super.onBackPressed();
    }

    /**
     * Same flow as saving, but it updates the existing draft by its id and returns
     * DEFAULT_TYPE_SEVENTEEN.
     */
    private void onUpdateDraftClick(SheetDialog dialog, View v) {
        // The close button and cancelling are blocked until the update callback or an error.
        dialog.getDialog().setCancelable(false);
        dialog.setDoneLoading(true);
        dialog.getCloseButton().setEnabled(false);
        if (encryptEnabled) {
            final String encrypted = encryptContent(content);
            if (encrypted == null) {
                return;
            } else {
                content = Html.toHtml(new SpannableString(encrypted));
            }
        }
        if (subject.isEmpty()) {
            subject = getString(R.string.no_subject);
        }
        messageApi.updateDraft(new WilmaClient2.DataListener() {
            @Override
            public void onError(HashMap<String, String> errors, int position) {
                dialog.getDialog().dismiss();
                runOnUiThread(() -> {
                    showRetry(errors);
                });
            }

            @Override
            public void onFilesLoaded(List<FileInfo> fileInfo, int position) {
            }

            @Override
            public void onFileLoaded(FileInfo fileId, int position) {
            }

            @Override
            public void onReplyLoaded(int startCode, int endCode, Message3 message, Message2 message2) {
            }

            @Override
            public void onMessageContentLoaded(String otp, Message3 message, int oldPosition, int newPosition) {
                dialog.getDialog().setCancelable(true);
                dialog.getCloseButton().setEnabled(true);
                dialog.setDoneLoading(false);
                resultIntent.putExtra("draftmessage", message);
                setResult(Message3.DEFAULT_TYPE_SEVENTEEN, resultIntent);
                dialog.getDialog().dismiss();
                // The result is set before the superclass back handler closes the screen.
                ComposeMessageActivity.super.onBackPressed();
            }

            @Override
            public void onMessageSent(String message, Message3 message2, int oldPosition, int newPosition) {
            }

            @Override
            public void onMessageLoaded(Message3 message, int position) {
            }

            @Override
            public void onMessagesLoaded(List<Message3> drafts, String drafts_id, int requestCode) {
            }

            @Override
            public void onMessageRestored(int position, boolean success) {
            }

            @Override
            public void onMessagesMarkedRead(int responseCode) {
            }

            private void showRetry(HashMap<String, String> errors) {
                SessionDialogs.showRetryDialog(ComposeMessageActivity.this, errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        ComposeMessageActivity.super.onBackPressed();
                    }

                    @Override
                    public void onSuccess() {
                        refreshSession();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepo.setPassword(password, accountRepo.getCurrentAccount());
                        refreshSession();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                // Cancelling the password prompt here finishes the screen.
                                finish();
                            }

                            @Override
                            public void onSuccess() {
                                authParams = accountRepo.getMergedCurrentProfile();
                                handleExit();
                            }
                        }, accountRepo.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails list, int reqCode) {
            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> teachers, int reqCode) {
            }

            @Override
            public void onMessageUnarchived(int responseCode) {
            }

            @Override
            public void onMessageArchived(int responseCode) {
            }

            @Override
            public void onMessageSent(int responseCode) {
            }
        }, messagesAdapter.getItemCount() - 1, authParams.getWilmaServerUrl(), authParams.getCookies(), subject, content, getSelectedRecipients(recipientsView), messageSettings, authParams.toFormRole(), draftMessage.getId());
    }

    /**
     * Creates the KeyManager here if setupToolbar failed to. encryptEnabled becomes true only in
     * onFinish. The caller's immediate updateEncryptUi therefore still shows the unencrypted
     * state; onFinish refreshes the UI again.
     */
    private void startEncryption() {
        // Builds the KeyManager if setupToolbar could not and hands it to the conversation
        // adapter, then generates keys behind a non-cancelable progress sheet. Callbacks may
        // arrive on another thread, so each UI change goes through runOnUiThread; errors replace
        // the sheet's text with the details.
        try {
            if (encryptor == null) {
                encryptor = new KeyManager(accountRepo, messageApi);
                messagesAdapter.setMessageFilter(encryptor);
            }

            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.wpluscrypt_enabling));
            builder.setMessage(getString(R.string.wilma_please_wait));
            builder.setProgressVisible(true);
            final SheetDialog progress = builder.build();
            progress.show();

            progress.setCancelable(false);
            progress.setProgressVisible(true);
            progress.getProgressBar().setIndeterminate(true);

            encryptor.generateKeysAsync(new KeyManager.ProgressListener() {

                @Override
                public void onKeyReady(String s) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        showError(progress, error);
                    });
                }

                @Override
                public void onStatus(String status) {
                    runOnUiThread(() -> {
                        updateStatus(progress, status);
                    });
                }

                @Override
                public void onFinish() {
                    encryptEnabled = true;
                    runOnUiThread(() -> {
                        finishEncryption(progress);
                    });
                }

                private void finishEncryption(SheetDialog dialog) {
                    dialog.getDialog().dismiss();
                    updateEncryptUi();
                }

                private void updateStatus(SheetDialog dialog, String status) {
                    dialog.setMessage(status);
                }

                private void showError(SheetDialog dialog, String details) {
                    dialog.setProgressVisible(false);
                    dialog.setTitle(getString(R.string.wilma_keygen_error));
                    dialog.setMessage(details);
                }
            }, this);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showSnackbar(findViewById(android.R.id.content), e.getMessage(), 2000);
        }

    }

    /**
     * Returns the encrypted display HTML or null. Every chip recipient must support encryption;
     * the first one that does not shows an error and stops. The content is then encrypted for all
     * chip recipients, and a result that is not structured has its raw text shown in an error
     * sheet. Collecting the chips also marks their recipients selected.
     */
    private String encryptContent(String content) {
        final List<Recipient> recipients = getSelectedRecipients(recipientsView);
        boolean failed = false;
        for (Recipient recipient : recipients) {
            if (!recipient.isEncryption()) {
                showRecipientsEncryptionError();
                failed = true;
                break;
            }
        }
        if (!failed) {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.wpluscrypt_encrypting));
            builder.setMessage(getString(R.string.wilma_please_wait));
            builder.setProgressVisible(true);
            final SheetDialog progress = builder.build();
            progress.show();
            progress.getProgressBar().setIndeterminate(true);
            // encrypt returns its result directly, so the progress sheet is shown and dismissed
            // within this one call.
            final EncryptedMessage encrypted = encryptor.encrypt(content, recipients);
            if (encrypted.isStructured()) {
                progress.getDialog().dismiss();
                return encrypted.getDisplayHtml();
            } else {
                progress.getDialog().dismiss();
                showEncryptionError(encrypted);
                return null;
            }
        }
        return null;
    }

    /**
     * Shows the raw text of a failed encryption as the sheet's message.
     */
    private void showEncryptionError(EncryptedMessage encrypted) {
        final SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wpluscrypt_encrypting_failed));
        builder.setMessage(encrypted.getRaw());
        final SheetDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Shown when a chip recipient cannot receive encrypted messages.
     */
    private void showRecipientsEncryptionError() {
        final SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wpluscrypt_encrypting_failed));
        builder.setMessage(getString(R.string.wpluscrypt_encrypting_failed_recipients));
        final SheetDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Back goes through handleExit so unsaved text can be kept as a draft.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * First clears the selected flag of every recipient not on a chip. Without class groups a
     * RoleSelectSheet opens with the groups and current chips and answers through onRolesSaved;
     * with class groups RecipientsPickerActivity opens, receiving groups and selection as file ids
     * written by recipientSerializer. A write failure shows a snackbar and opens nothing.
     */
    private void openRecipientPicker() {
        markUnselectedRecipients(recipientsView);
        boolean groupRecipientsEnabled = hasClassRecipients();
        if (!groupRecipientsEnabled) {
            RoleSelectSheet roleSelectSheet = new RoleSelectSheet();
            roleSelectSheet.setRoleGroups(recipientGroups);
            roleSelectSheet.setSelectedRoles(getSelectedRecipients(recipientsView));
            roleSelectSheet.setListener(this);
            roleSelectSheet.show(getSupportFragmentManager(), roleSelectSheet.getTag());
        } else {
            final Intent intent = new Intent(this, RecipientsPickerActivity.class);
            try {
                String rb = recipientSerializer.saveFile(new com.google.gson.Gson().toJson(recipientGroups));
                String sb = recipientSerializer.saveFile(RecipientJson.serialize(getSelectedRecipients(recipientsView), this));
                intent.putExtra("recipients_id", rb);
                intent.putExtra("selected", sb);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showSnackbar(findViewById(android.R.id.content), e.getMessage(), 2500);
                return;
            }
            recipientsLauncher.launch(intent);
        }
    }

    /**
     * The draft's HTML is reduced to plain text with Jsoup. Unencrypted text goes into the editor
     * and is stored back in draftMessage, so handleExit compares against the same plain text
     * rather than the original HTML.
     */
    private void restoreDraft(Message3 message3) {
        boolean encrypted = isEncryptedMessage(org.jsoup.Jsoup.parse(message3.getContentHtml()).text());
        if (!encrypted) {
            draftMessage.setContentHtml(org.jsoup.Jsoup.parse(message3.getContentHtml()).text());
            messageEditText.setText(org.jsoup.Jsoup.parse(message3.getContentHtml()).text());
        } else {
            decryptDraftBody(org.jsoup.Jsoup.parse(message3.getContentHtml()).text());
        }
    }

    private void decryptDraftBody(String plainText) {
    }

    /**
     * Restores fields before calling setupToolbar, since setupToolbar reads messageSent and
     * subject for subtitle and title and binds the adapter to the restored attachments. The editor
     * text is set afterwards because the editor is found only in setupToolbar; launch extras are
     * not read again on this path.
     */
    private void restoreState(Bundle savedInstanceState) {
        subject = savedInstanceState.getString("subject", "");
        draftPosition = savedInstanceState.getString("draftPosition");
        draftMessage = (Message3) savedInstanceState.getSerializable("draftMessage");
        draftLoaded = savedInstanceState.getBoolean("draftLoaded");
        forwarding = savedInstanceState.getBoolean("forward", false);
        messageSent = savedInstanceState.getBoolean("first_msg_sent", false);
        firstLoad = savedInstanceState.getBoolean("first_load", false);
        message = (Message3) savedInstanceState.getSerializable("thread_message");
        content = savedInstanceState.getString("replyed_content");
        messageSettings = (MessageFlags) savedInstanceState.getSerializable("msg_settings");
        positionArray = savedInstanceState.getIntArray("pos_array");
        attachments = (List<FileInfo>) savedInstanceState.getSerializable("attachments");
        authParams = savedInstanceState.getParcelable("auth_params");
        setupToolbar();
        Editable sb = (Editable) savedInstanceState.getCharSequence("message");
        messageEditText.setText(sb);
        messageEditText.clearComposingText();
        updateSendButtonState(messageEditText.getText());
    }

    /**
     * Builds plain-text content with smileys converted and newlines as <br>, then chooses: after a
     * send, or with empty text and no draft, the screen closes; with an unsent draft it closes if
     * the text equals the draft, else offers update or discard; otherwise unsaved new text offers
     * save or discard.
     */
    private void handleExit() {
        messageEditText.clearComposingText();
        content = messageEditText.getText().toString();
        content = SmileyConverter.smileysToImages(content);
        content = content.replace("\n", "<br>");
        // Example: a draft "Hi" left unchanged gives content "Hi", equal to the stored draft, so
        // the screen closes; clearing that draft's text gives an empty content that differs, so
        // the update prompt appears.
        if (messageSent || content.trim().isEmpty() || draftLoaded) {
            if (!messageSent && draftLoaded) {
                if (draftMessage.getContentHtml().equals(content)) {
                    super.onBackPressed();
                } else {
                    SheetDialog.Builder builder = new SheetDialog.Builder(this);
                    builder.setTitle(getString(R.string.wilma_message_update_draft)).setMessage(getString(R.string.wilma_message_update_draft_desc));
                    builder.setCloseText(getString(R.string.discard_draft_update));
                    builder.setDoneText(getString(R.string.wilma_message_update_draft_btn));
                    builder.setDoneListener(this::onUpdateDraftClick);
                    builder.setCloseListener(this::onDiscardDraftClick);
                    builder.build().show();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            SheetDialog.Builder builder = new SheetDialog.Builder(this);
            builder.setTitle(getString(R.string.wilma_message_save_as_draft)).setMessage(getString(R.string.wilma_message_save_as_draft_desc));
            builder.setCloseText(getString(R.string.discard_message));
            builder.setDoneText(getString(R.string.wilma_message_save_as_draft_btn));
            builder.setDoneListener(this::onSaveDraftClick);
            builder.setCloseListener(this::onDiscardNewMessageClick);
            builder.build().show();
        }
    }

    /**
     * Signs in again behind a non-cancelable sheet. On success the login response's form fields
     * and the new cookies are stored, the profile is reloaded, and recipients load only if the
     * list is still empty. On failure a cancelable retry dialog appears; dismissing it before
     * recipients ever loaded closes the screen.
     */
    private void refreshSession() {
        final SheetDialog dialog = new SheetDialog.Builder(this).setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);

        final SchoolAccount currentAccount = accountRepo.getCurrentAccount();
        accountRepo.checkSession(currentAccount, new WilmaClient2.LoginListener() {
            @Override
            public void onError(HashMap<String, String> errors, int what) {
                dialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(ComposeMessageActivity.this, errors, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        refreshSession();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepo.setPassword(password, currentAccount);
                        refreshSession();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                authParams = accountRepo.getMergedCurrentProfile();
                                if (recipients.isEmpty()) {
                                    loadRecipients(false);
                                }
                            }
                        }, accountRepo.getCurrentAccount());
                    }

                    @Override
                    public void onDismiss() {
                        if (firstLoad) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }

            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int what) {
                dialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(loginResponse, accountRepo, new RoleStore(ComposeMessageActivity.this));
                accountRepo.putUserData(AuthenticatorService.allKeys[5], cookies, currentAccount);
                authParams = accountRepo.getMergedCurrentProfile();
                if (recipients.isEmpty()) {
                    loadRecipients(false);
                }
            }
        });
    }

    /**
     * Reads launch extras: subject, body, forward flag and draft. Attachment links are taken out
     * of the body into attachments before the rest is parsed as HTML into the editor. The draft
     * itself comes from the "message" extra; it is fetched later in onRecipientsLoaded.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.hasExtra("subject")) {
                subject = intent.getStringExtra("subject");
                setTitle(subject);
            }
            if (intent.hasExtra("bodytext")) {
                final String content = intent.getStringExtra("bodytext");
                final String content1 = extractAttachments(content);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageEditText.setText(Html.fromHtml(content1, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    messageEditText.setText(Html.fromHtml(content1));
                }
                messageEditText.clearComposingText();
                updateSendButtonState(messageEditText.getText());
            }
            if (intent.hasExtra("forward")) {
                forwarding = intent.getBooleanExtra("forward", false);
            }
            if (intent.hasExtra("draft")) {
                draftMessage = (Message3) intent.getSerializableExtra("message");
                draftPosition = intent.getStringExtra("position");
                draftLoaded = true;
            }
        }
    }

    /**
     * A guardian counts as present when a guardian in recipients has the same type and id, and
     * also the same passwdId whenever both sides have one. Example: same type and id but different
     * passwdIds means not present, so both are kept.
     */
    private boolean containsRecipient(Guardian guardian) {
        for (Recipient r : recipients) {
            if (r instanceof Guardian) {
                final Guardian groupGuardian = ((Guardian) r);
                if (guardian.getPasswdId() != null && groupGuardian.getPasswdId() != null) {
                    if (groupGuardian.getType().equals(guardian.getType())
                            && groupGuardian.getId().equals(guardian.getId())
                            && groupGuardian.getPasswdId().equals(guardian.getPasswdId())) {
                        return true;
                    }
                } else {
                    if (groupGuardian.getType().equals(guardian.getType()) && groupGuardian.getId().equals(guardian.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches on type and id only; used to skip students already added.
     */
    private boolean hasRecipient(String type, String id) {
        for (Recipient r : recipients) {
            if (r.getType().equals(type) && r.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a new instance of this screen with "Fwd"-formatted subject (the thread's subject, or
     * the current one before the first send), the original HTML body and the forward flag; its
     * result comes back through onForwardResult.
     */
    private void forwardMessage(Message2 message2) {
        final Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("wilmaUser", authParams.getPrimusId());
        intent.putExtra("subject", getString(R.string.wilma_fwd_format, message != null ? message.getSubject() : subject));
        intent.putExtra("bodytext", message2.getContentHtmlOriginal());
        intent.putExtra("forward", true);
        new com.google.gson.Gson().toJson(intent);
        message2.getContentHtml();
        forwardLauncher.launch(intent);
    }

    /**
     * Resends a failed row at its own position using the message's original content. In reply mode
     * it goes through sendReply; otherwise through sendMessage, also for a loaded draft, and the
     * recipients card and send item are locked as in onSendClick.
     */
    private void resendMessage(int pos, Message2 pendingMessage) {
        String builder = pendingMessage.getOriginalContent();
        if (messageSent) {
            SmileyConverter.smileysToImages(builder);
            pendingMessage.setSendStatus(Message2.sendingStatus);
            messagesAdapter.notifyItemChanged(pos);
            messagesView.scrollToPosition(pos);
            messageApi.sendReply(this, pos, authParams.getWilmaServerUrl(), authParams.getCookies(), message, builder, authParams.toFormRole());
        } else {
            pendingMessage.setSendStatus(Message2.sendingStatus);
            messagesAdapter.notifyItemChanged(pos);
            messagesView.scrollToPosition(pos);
            toolbar.setSubtitle(getString(R.string.wilma_outbox));
            messageApi.sendMessage(this, pos, authParams.getWilmaServerUrl(), authParams.getCookies(), subject, builder, getSelectedRecipients(recipientsView), messageSettings, authParams.toFormRole());
            recipientsCard.setVisibility(View.GONE);
            sendMenuItem.setEnabled(false);
        }
    }

    /**
     * Shows the attachment tip once, keyed by its ShowcasePrefs flag; the focal color follows dark
     * mode.
     */
    private void showRecipientsShowcase2() {

        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageAttachmentId, this)) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int guideColor = typedValue.data;
            int primaryTextColor = ColorUtils.isLight(guideColor) ? Color.WHITE : Color.BLACK;
            int dismissColor = ThemeUtils.isDarkMode(this) ? Color.BLACK : Color.WHITE;
            MaterialTapTargetPrompt.Builder builder = (MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(attachToggle)
                    .setPrimaryTextColour(primaryTextColor)
                    .setSecondaryTextColour(primaryTextColor)
                    .setFocalColour(dismissColor)
                    .setPrimaryText(getString(R.string.showcase_attachment)))
                    .setSecondaryText(getString(R.string.showcase_attachment_msg)))
                    .setBackgroundColour(guideColor))
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            // 6 is the prompt's dismissed state
                            if (state == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageAttachmentId, ComposeMessageActivity.this);
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Shows the recipients tip once with a rectangular focal area; on dismissal it marks the tip
     * seen and chains the attachment tip, which checks its own flag.
     */
    private void showRecipientsShowcase() {

        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageId, this)) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int guideColor = typedValue.data;
            int primaryTextColor = ColorUtils.isLight(guideColor) ? Color.WHITE : Color.BLACK;
            int dismissColor = ThemeUtils.isDarkMode(this) ? Color.BLACK : Color.WHITE;
            MaterialTapTargetPrompt.Builder builder = (MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) ((MaterialTapTargetPrompt.Builder) new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(recipientsCard)
                    .setPrimaryTextColour(primaryTextColor)
                    .setSecondaryTextColour(primaryTextColor)
                    .setFocalColour(dismissColor)
                    .setPrimaryText(getString(R.string.showcase_recipients)))
                    .setSecondaryText(getString(R.string.showcase_recipients_msg)))
                    .setBackgroundColour(guideColor))
                    .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground()))
                    .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal()))
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            // 6 is the prompt's dismissed state
                            if (state == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.composeMessageId, ComposeMessageActivity.this);
                                showRecipientsShowcase2();
                            }
                        }
                    });
            builder.show();
        }
    }

    /**
     * Writes the current recipients and groups to the cache on a background thread.
     */
    private void loadRecipientsTask() {
        SaveRecipientsTask task = new SaveRecipientsTask(new RecipientList(recipients, recipientGroups));
        task.execute();
    }

    /**
     * Progress values are multiplied by 100 to match setProgressMax, so the bar moves smoothly
     * between whole steps. Example: max 5 gives a bar maximum of 500, and progress 2 animates to
     * 200 over 500 ms.
     */
    final void animateProgress(ProgressBar progressBar, int progress) {

        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    final void setProgressMax(ProgressBar progressBar, int max) {
        progressBar.setMax(max * 100);
    }

    /**
     * The sheet reports changes back through onSettingsChanged.
     */
    public void showMessageSettings() {
        final MessageSettingsSheet infoSheet = new MessageSettingsSheet(this);
        infoSheet.setSettings(messageSettings);
        infoSheet.show(getSupportFragmentManager(), infoSheet.getTag());
    }

    /**
     * The sheet reports the new subject through onSubjectEntered.
     */
    public void showSubjectDialog() {
        final SubjectSheet subjectSheet = new SubjectSheet(this);
        subjectSheet.setSubject(subject);
        subjectSheet.show(getSupportFragmentManager(), subjectSheet.getTag());
    }

    private void showMessageDetails(Message2 message2) {

        final MessageDetailsSheet detailsSheet = new MessageDetailsSheet(message2);
        detailsSheet.show(getSupportFragmentManager(), detailsSheet.getTag());
    }

    /**
     * The first request runs immediately and then repeats every 30 000 ms on the Timer's own
     * thread until the screen is destroyed. The manual and expedited extras ask the sync framework
     * to run now instead of waiting for its schedule.
     */
    private void scheduleSync() {
        // Schedule sync
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // The current account is looked up on every run, so later runs follow a change of
                // current account.
                ContentResolver.requestSync(AccountRepository.getInstance(ComposeMessageActivity.this).getCurrentAccount().getAccount(), SyncConfig.packageName, bundle);
            }
        };
        syncTimer = new Timer();
        syncTimer.schedule(timerTask, 0L, 30000L);
    }

    /**
     * onCreate calls this before the menu exists; the menu title update then fails and is ignored,
     * while hint and send icon still change. onCreateOptionsMenu does not call it, so the title
     * starts as defined in the menu resource.
     */
    private void updateEncryptUi() {
        try {
            if (!encryptEnabled) {
                encryptMenuItem.setTitle(R.string.encrypt_messages);
            } else {
                encryptMenuItem.setTitle(R.string.stop_encrypt_messages);
            }
        } catch (Exception ignored) {

        }

        if (!encryptEnabled) {
            messageEditText.setHint(R.string.wilma_type_message_hint);
        } else {
            messageEditText.setHint(R.string.wilma_type_message_hint_encrypted);
        }

        updateEncryptButton();
    }

    /**
     * A closed lock on the send button shows that the next send will be encrypted.
     */
    private void updateEncryptButton() {
        if (encryptEnabled) {
            sendButton.setImageResource(R.drawable.ic_lock_outline);
        } else {
            sendButton.setImageResource(R.drawable.ic_unlock);
        }
    }

    /**
     * Items are taken by position, so the menu resource must keep send first and encrypt second.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        sendMenuItem = menu.getItem(0);
        encryptMenuItem = menu.getItem(1);
        return true;
    }

    /**
     * Both stay null until onCreateOptionsMenu runs.
     */
    private MenuItem sendMenuItem;
    private MenuItem encryptMenuItem;

    /**
     * Order matters: transition and theme before the layout; then restore or fresh setup, both
     * creating the views; then the adapter, which needs those views and creates recipientLoader;
     * then colors, the receiver and the recipient load, which uses recipientLoader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTransitions();
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_compose_message);
        if (savedInstanceState != null && savedInstanceState.getBoolean("wplus_instance", false)) {
            restoreState(savedInstanceState);
        } else {
            setupToolbar();
            readIntentExtras();
        }
        setupMessagesAdapter();
        setupComposeViews();
        registerNewMessageReceiver();
        loadRecipients(false);
        updateEncryptUi();
    }

    /**
     * The download and the repeated sync requests are cancelled and the receiver unregistered
     * before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Only the newest Timer is kept in syncTimer; the cancel stops its future runs.
        if (attachmentDownloadTask != null) {
            attachmentDownloadTask.cancel(true);
        }
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        if (newMessageReceiver != null && localBroadcastManager != null) {
            if (localBroadcastManager.isRegistered(newMessageReceiver)) {
                localBroadcastManager.unregister(newMessageReceiver);
            }
        }
        super.onDestroy();
    }

    /**
     * Refresh passes force, skipping the cache and asking the server. The encrypt item starts key
     * generation when off, with the flag set only later, or clears the flag at once when on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.messageSettings) {
            showMessageSettings();
            return true;
        }
        if (id == R.id.refresh_recipients) {
            loadRecipients(true);
            return true;
        }
        if (id == R.id.encryptMessage) {
            if (!encryptEnabled) {
                startEncryption();
            } else {
                encryptEnabled = false;
            }
            updateEncryptUi();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result is read. For the storage request that entry is the write
     * permission, the first one asked in onAttachClick; the picker opened here allows several
     * files.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent chooseFile;
                    Intent intent;
                    chooseFile = new Intent();
                    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooseFile.setType("*/*");
                    chooseFile.setAction(Intent.ACTION_GET_CONTENT);
                    intent = Intent.createChooser(chooseFile, getString(R.string.select_file));
                    pickFileLauncher.launch(intent);
                }
                break;
            case MY_PERMISSIONS_REQUEST_DOWNLOAD:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new StringBuilder().append("Permission: ").append(permissions[0]).append("was ").append(grantResults[0]);
                    downloadAttachment();
                }
                break;
        }
    }

    /**
     * The profile is re-read on each resume so later calls use the stored cookies and role.
     */
    @Override
    protected void onResume() {
        super.onResume();
        authParams = accountRepo.getMergedCurrentProfile();
    }

    /**
     * The "wplus_instance" marker makes onCreate choose restoreState. Composing text is committed
     * before the editor text is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wplus_instance", true);
        outState.putString("subject", subject);
        outState.putString("draftPosition", draftPosition);
        outState.putSerializable("draftMessage", draftMessage);
        outState.putBoolean("draftLoaded", draftLoaded);
        messageEditText.clearComposingText();
        outState.putCharSequence("message", messageEditText.getText());
        outState.putBoolean("forward", forwarding);
        outState.putBoolean("first_msg_sent", messageSent);
        outState.putBoolean("first_load", firstLoad);
        outState.putSerializable("thread_message", message);
        outState.putString("replyed_content", content);
        outState.putSerializable("msg_settings", messageSettings);
        outState.putIntArray("pos_array", positionArray);
        outState.putSerializable("attachments", (ArrayList<FileInfo>) attachments);
        outState.putParcelable("auth_params", authParams);
    }

    /**
     * Records where the attach toggle sits in the window whenever focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        positionArray = new int[2];
        attachToggle.getLocationInWindow(positionArray);
    }

    @Override
    public void onAttachmentDownload(int code, FileInfo fileId, String status) {

    }

    @Override
    public void onMessageUnarchived(int responseCode) {

    }

    /**
     * Sets class control on every grouped recipient whose id equals a teacher's id as text
     * (teacher id 42 matches id "42"), then caches and shows the list. It finishes the load
     * started in onGuardianDetailsLoaded for profiles of type 2.
     */
    @Override
    public void onTeachersLoaded(List<TeacherRecipient> teachers, int reqCode) {
        for (TeacherRecipient teacher : teachers) {
            for (RecipientGroup recipientGroup : recipientGroups) {
                for (Recipient r : recipientGroup.getRecipients()) {
                    if (String.valueOf(teacher.getTeacherId()).equals(r.getId())) {
                        r.setClassControl(true);
                    }
                }
            }
        }
        loadRecipientsTask();
        onRecipientsLoaded();
    }

    /**
     * endCode is the placeholder index passed to sendReply; the row is replaced by the server's
     * message and a sent sound plays.
     */
    @Override
    public void onReplyLoaded(int startCode, int endCode, Message3 message, Message2 message2) {
        new StringBuilder().append("AdapterSize: ").append(messages.size());
        messages.set(endCode, message2);
        messagesAdapter.notifyItemChanged(endCode);
        try {
            AssetFileDescriptor afd = getAssets().openFd("message_sent.wav");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has a side effect: each chip's recipient is marked selected. Every chip's data must be a
     * Recipient, otherwise the cast throws.
     */
    public List<Recipient> getSelectedRecipients(NachoTextView contacts) {
        List<Recipient> contactList = new ArrayList<>();
        List<Chip> chips = contacts.getAllChips();
        for (Chip chip : chips) {
            Recipient c = (Recipient) chip.getData();
            c.setSelected(true);
            contactList.add(c);
        }
        return contactList;
    }

    @Override
    public void onFileLoaded(FileInfo fileId, int responseCode) {

    }

    /**
     * Chip taps have no visible effect.
     */
    private NachoTextView.OnChipClickListener listener = new NachoTextView.OnChipClickListener() {
        @Override
        public void onChipClick(Chip chip, MotionEvent motionEvent) {
            new StringBuilder().append("onChipClick: ").append((Object) chip.getText());
            new com.google.gson.Gson().toJson(chip.getData());
        }
    };

    /**
     * Disabled recipients are removed from the shared recipients list itself, so duplicate checks,
     * selection marking and draft matching see only enabled ones afterwards.
     */
    public void setupRecipientsAdapter() {
        Iterator<Recipient> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Recipient c = iterator.next();
            if (!c.isEnabled()) {
                iterator.remove();
            }
        }
        final ArrayAdapter<Recipient> arrayAdapter = new RecipientsAdapter(this, R.layout.recipientsdropdown, recipients);
        recipientsView.setAdapter(arrayAdapter);
        recipientsView.setOnChipClickListener(listener);
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists from the server reply. The hide-disabled setting defaults to "true" when
     * unset; while on, classes, personnel and teachers without their allow flag are left out. Each
     * index entry yields teacher, personnel and class groups titled with its caption; teaching
     * groups add group, guardian group, students and guardians with duplicates skipped. "My
     * teachers" is inserted first.
     */
    @Override
    public void onGuardianDetailsLoaded(GuardianDetails list, int reqCode) {
        recipients.clear();
        recipientGroups.clear();
        firstLoad = false;
        final String key = accountRepo.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey);
        if (key == null || key.isEmpty()) {
            accountRepo.setCurrentKeyValue(AuthenticatorService.custMsgHideDisabledRecipientsKey, "true");
        }
        if (list.isShowMyGuardian() || list.isShowAnotherGuardian()) {
            List<Recipient> guardH = new ArrayList<>();
            for (Guardian guardian : list.getGuardianRecords()) {
                recipients.add(guardian);
                guardH.add(guardian);
            }
            if (!guardH.isEmpty()) {
                recipientGroups.add(new RecipientGroup(getString(R.string.wilma_recipients_parents), "r_guardian", guardH));
            }
        }
        if (list.isShowMyStudent()) {
            List<Recipient> studentH = new ArrayList<>();
            studentH.add(new StudentRecipient(list.getMyStudentId(), true, false, null, list.getMyStudentTitle(), "",
                    list.isStudentEncryption(), list.getStudentPgpKeys(), list.getStudentPgpNames()));
            // A second StudentRecipient with the same data goes into the flat list, separate from
            // the one in the group.
            recipients.add(new StudentRecipient(list.getMyStudentId(), true, false, null, list.getMyStudentTitle(), "",
                    list.isStudentEncryption(), list.getStudentPgpKeys(), list.getStudentPgpNames()));
            if (!studentH.isEmpty()) {
                recipientGroups.add(new RecipientGroup(getString(R.string.wilma_recipients_students), "r_student", studentH));
            }
        }
        // Boolean.parseBoolean gives true only for "true" in any case; null or other text gives
        // false.
        boolean parsedKey = Boolean.parseBoolean(accountRepo.getCurrentUserString(AuthenticatorService.custMsgHideDisabledRecipientsKey));
        for (IndexEntry entry : list.getIndexRecords()) {
            List<Recipient> personnelHolder = new ArrayList<>();
            List<Recipient> teacherHolder = new ArrayList<>();
            List<Recipient> classHolder = new ArrayList<>();
            for (ClassRecipient c : entry.getClassRecords()) {


                if (!parsedKey) {
                    recipients.add(c);
                    // Each allowed class adds itself, a guardian entry built from it and all its
                    // students to the flat list.
                    recipients.add(new ClassGuardianRecipient(c, this));
                } else if (c.isClassAllowed()) {
                    recipients.add(c);
                    recipients.add(new ClassGuardianRecipient(c, this));
                } else {
                    // Skips a disallowed class entirely, so its students and group entry are left
                    // out too.
                    continue;
                }

                recipients.addAll(c.getStudentRecords());
                classHolder.add(c);
            }

            for (PersonnelRecipient p : entry.getPersonnelRecords()) {
                if (parsedKey) {
                    if (!p.isAllowPersonnel()) {
                        continue;
                    }
                }
                recipients.add(p);
                personnelHolder.add(p);
            }
            for (TeacherRecipient t : entry.getTeacherRecords()) {

                if (parsedKey) {
                    if (!t.isAllowTeacher()) {
                        continue;
                    }
                }

                recipients.add(t);
                teacherHolder.add(t);
            }
            if (!teacherHolder.isEmpty()) {
                recipientGroups.add(new RecipientGroup(getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getString(R.string.wilma_teachers)), "r_teacher", teacherHolder));
            }
            if (!personnelHolder.isEmpty()) {
                recipientGroups
                        .add(new RecipientGroup(getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getString(R.string.wilma_personnel)), "r_personnel", personnelHolder));
            }
            if (!classHolder.isEmpty()) {
                recipientGroups
                        .add(new RecipientGroup(getString(R.string.wilma_school_folder_recipients, entry.getCaption(), getString(R.string.wilma_classes)), "r_class", classHolder));
            }
        }
        if (list.getGroups() != null) {
            for (Group g : list.getGroups().getCurrent()) {
                recipients.add(g);
                recipients.add(new GuardianGroup(g, this));
                for (Student student : g.getStudents()) {
                    if (!hasRecipient(student.getType(), student.getId())) {
                        recipients.add(student);
                    }
                    for (Guardian guardian : student.getGuardianRecords()) {
                        if (!containsRecipient(guardian)) {
                            recipients.add(guardian);
                        }
                    }
                }
            }
        }
        final List<Recipient> myTeachers = new ArrayList<>(list.getMyTeachers());

        if (!myTeachers.isEmpty()) {
            // Index 0 puts the own teachers before every other group.
            recipientGroups.add(0, new RecipientGroup(getString(R.string.wilma_my_teachers), "r_teacher", myTeachers));
        }
        // Profiles of type 2 fetch teachers first and onTeachersLoaded finishes the load; other
        // types cache and show the list here.
        if (authParams.getType() == 2) {
            messageApi.fetchRecipients(this, authParams.getWilmaServerUrl(), authParams.getCookies(), accountRepo);
        } else {
            loadRecipientsTask();
            onRecipientsLoaded();
        }
    }

    /**
     * Shared failure callback for every request: dismisses the upload and loading dialogs, plays
     * the failure sound, marks the last row failed so a tap can resend it, and shows a retry
     * dialog on the UI thread. Retry reloads recipients only while firstLoad is true, and
     * dismissal then closes the screen.
     */
    @Override
    public void onError(HashMap<String, String> errors, int responseCode) {
        errors.toString();
        if (sendingDialog != null) {
            if (sendingDialog.getDialog() != null) {
                sendingDialog.getDialog().dismiss();
            }
        }
        if (loadingDialog != null) {
            if (loadingDialog.getDialog() != null) {
                loadingDialog.getDialog().dismiss();
            }
        }
        try {
            AssetFileDescriptor afd = getAssets().openFd("message_failure.wav");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!messages.isEmpty()) {
            messages.get(messages.size() - 1).setSendStatus(Message2.failedStatus); // Update the status to failed
            messagesAdapter.notifyItemChanged(messages.size() - 1);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showCancelableRetryDialog(ComposeMessageActivity.this, errors, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        if (firstLoad) {
                            loadRecipients(false);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        refreshSession();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepo.setPassword(password, accountRepo.getCurrentAccount());
                        refreshSession();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                authParams = accountRepo.getMergedCurrentProfile();
                                if (firstLoad) {
                                    loadRecipients(false);
                                }
                            }
                        }, accountRepo.getCurrentAccount());
                    }

                    @Override
                    public void onDismiss() {
                        if (firstLoad) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Set only by onRecipientsLoaded and never reset here, so once true a later cached load shows
     * no dialog.
     */
    private boolean recipientsLoaded = false;

    /**
     * With force false and a cache present, the cache is read in the background and the dialog
     * appears only if loading takes more than 400 ms, so a fast read shows no dialog. Otherwise
     * the dialog shows at once and the server is asked, answering in onGuardianDetailsLoaded or
     * onError.
     */
    public void loadRecipients(boolean force) {
        final SheetDialog.Builder builder = new SheetDialog.Builder(this);
        builder.setTitle(getString(R.string.wilma_loading_recipients));
        builder.setMessage(getString(R.string.wilma_please_wait));
        loadingDialog = builder.build();
        if (!force && recipientLoader.hasCachedRecipients(accountRepo.getCurrentAccount(), authParams)) {
            // The Handler posts to the looper of the calling thread, here the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!recipientsLoaded) {
                        loadingDialog.show();
                        loadingDialog.getDialog().setCancelable(false);
                        loadingDialog.setProgressVisible(true);
                        loadingDialog.getProgressBar().setIndeterminate(true);
                    }
                }
            }, 400);
            LoadRecipientsTask t = new LoadRecipientsTask();
            t.execute();
        } else {
            loadingDialog.show();
            loadingDialog.getDialog().setCancelable(false);
            loadingDialog.setProgressVisible(true);
            loadingDialog.getProgressBar().setIndeterminate(true);
            messageApi.loadRecipientsFromApi(this, authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.toFormRole());
        }

    }

    @Override
    public void onMessagesLoaded(List<Message3> messageMetas, String folderid, int responseCode) {

    }

    @Override
    public void onMessagesMarkedRead(int responseCode) {

    }

    @Override
    public void onMessageSent(int responseCode) {

    }

    /**
     * Sets the subject used by later sends and shows it as the title.
     */
    @Override
    public void onSubjectEntered(String newSubject) {
        subject = newSubject;
        setTitle(subject);
    }

    @Override
    public void onAttachmentView(int code, FileInfo fileId) {

    }

    /**
     * Receives the draft requested in onRecipientsLoaded. Each recipient whose name occurs inside
     * a draft recipient string becomes a chip: a recipient "Teacher A" matches the string "Teacher
     * A (7B)", and a shorter name contained in it matches too. Subject, draftMessage, chips and
     * editor text are then set.
     */
    @Override
    public void onMessageLoaded(Message3 message, int status) {
        if (loadingDialog != null) {
            if (loadingDialog.getDialog() != null) {
                loadingDialog.getDialog().dismiss();
            }
        }
        List<Recipient> draftGroups = new ArrayList<>();
        new StringBuilder().append("DraftRecipient: ").append(new com.google.gson.Gson().toJson(message.getRecipients()));
        for (String s : message.getRecipients()) {
            for (Recipient recipient : recipients) {
                new StringBuilder().append("DraftRecipientName: ").append(s);
                new StringBuilder().append("JustRecipientName: ").append(recipient.getName());
                if (s.contains(recipient.getName())) {
                    draftGroups.add(recipient);
                }
                new StringBuilder().append("DraftRecipient: ").append(new com.google.gson.Gson().toJson(recipient.getOriginalObject()));
            }
        }
        subject = message.getSubject();
        draftMessage = message;
        onRolesSaved(draftGroups);
        restoreDraft(message);
    }

    /**
     * Replaces all chips with the given recipients. A class recipient first gets name, id, enabled
     * flag and type reset from its class fields, so the chip shows the class title.
     */
    @Override
    public void onRolesSaved(List<Recipient> recipientList) {
        List<ChipInfo> chips = new ArrayList<>();
        for (Recipient recipient : recipientList) {
            ChipInfo chip;
            if (recipient instanceof ClassRecipient) {
                ClassRecipient classRecipient = (ClassRecipient) recipient;
                recipient.setName(classRecipient.getClassTitle());
                recipient.setId(classRecipient.getId());
                recipient.setEnabled(classRecipient.isClassAllowed());
                recipient.setType(classRecipient.getType());
                chip = new ChipInfo(recipient.getName(), recipient);
            } else {
                chip = new ChipInfo(recipient.getName(), recipient);
            }
            chips.add(chip);
        }

        new StringBuilder().append("CHips: ").append(new com.google.gson.Gson().toJson(chips));
        recipientsView.setTextWithChips(chips);
    }

    /**
     * With no chips, every recipient is unselected; otherwise a recipient stays selected only if
     * some chip has the same id, type not compared. Example: chips with ids "3" and "9" leave only
     * recipients with those ids selected.
     */
    public void markUnselectedRecipients(NachoTextView contacts) {
        if (contacts.getAllChips().isEmpty()) {
            for (Recipient recipient : recipients) {
                recipient.setSelected(false);
            }
            return;
        }
        for (Recipient recipient : recipients) {
            boolean contains = false;
            List<Chip> chips = contacts.getAllChips();
            for (Chip chip : chips) {
                Recipient c = (Recipient) chip.getData();
                if (recipient.getId().equals(c.getId())) {
                    contains = true;
                }
            }
            if (!contains) {
                recipient.setSelected(false);
            }
        }
    }

    /**
     * Upload result: the upload sheet closes and each file is appended, with the adapter told of
     * each new row.
     */
    @Override
    public void onFilesLoaded(List<FileInfo> fileId, int responseCode) {
        if (sendingDialog != null) {
            if (sendingDialog.getDialog() != null) {
                sendingDialog.getDialog().dismiss();
            }
        }
        for (FileInfo fileId1 : fileId) {
            attachments.add(fileId1);
            attachmentsAdapter.notifyItemInserted(attachments.size() - 1);
        }
    }

    /**
     * From here on the screen is in reply mode. With messageSent true and message stored, further
     * sends go through sendReply to this thread. The result sent back depends on how the screen
     * was opened: a forward returns "forwardmessage", a draft returns "outboxmessage" with its
     * position and DEFAULT_TYPE_SIXTEEN, and anything else returns "outboxmessage".
     */
    @Override
    public void onMessageSent(String otp, Message3 message, int oldPosition, int newPosition) {
        // oldPosition is the placeholder index passed with the send.
        messages.get(oldPosition).setSendStatus(Message2.sentStatus); // Update the status to sent
        messagesAdapter.notifyItemChanged(oldPosition); // Notify the adapter about the update
        messageSent = true;
        this.message = message;
        try {
            AssetFileDescriptor afd = getAssets().openFd("message_sent.wav");
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setTitle(message.getSubject());
        final StringBuilder sb = new StringBuilder();
        // Several names are joined with ", ", e.g. ["A", "B"] gives "A, B"; no names gives the
        // hidden-recipients text; one name is followed by a space.
        if (message.getRecipients().size() > 1) {
            for (String name : message.getRecipients()) {
                sb.append(name);
                if (message.getRecipients().size() != message.getRecipients().indexOf(name) + 1) {
                    sb.append(", ");
                }
            }
        } else if (message.getRecipients().isEmpty()) {
            sb.append(getString(R.string.wilma_recipients_hided));
        } else {
            for (String name : message.getRecipients()) {
                sb.append(name).append(" ");
            }
        }
        toolbar.setSubtitle(sb);
        if (forwarding) {
            resultIntent.putExtra("forwardmessage", message);
            setResult(RESULT_OK, resultIntent);
        } else {
            if (draftLoaded) {
                resultIntent.putExtra("outboxmessage", message).putExtra("position", draftPosition);
                setResult(Message3.DEFAULT_TYPE_SIXTEEN, resultIntent);
            } else {
                resultIntent.putExtra("outboxmessage", message);
                setResult(RESULT_OK, resultIntent);
            }
        }
        // Repeated sync requests start after a send.
        scheduleSync();
    }

    @Override
    public void onMessageRestored(int responseCode, boolean updateReaded) {

    }

    @Override
    public void onMessageArchived(int responseCode) {

    }

    /**
     * With a draft, the loading dialog stays open while the draft is fetched and onMessageLoaded
     * closes it; otherwise it closes here. Then the chip dropdown is filled and the recipients tip
     * is shown.
     */
    private void onRecipientsLoaded() {
        recipientsLoaded = true;
        if (draftLoaded) {
            setTitle(draftMessage.getSubject());
            Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.wilma_draft));
            messageApi.loadDraft(this, authParams.getWilmaServerUrl(), authParams.getCookies(), draftMessage);
        } else {
            if (loadingDialog != null) {
                if (loadingDialog.getDialog() != null) {
                    if (loadingDialog.getDialog().isShowing()) {
                        loadingDialog.getDialog().dismiss();
                    }
                }
            }
        }
        setupRecipientsAdapter();
        showRecipientsShowcase();
    }

    /**
     * Removes attachment links, elements with the class "edison2wilma-attachment" and an href,
     * from the body and records each as a FileInfo. Example: href "/x?id=12" gives a download URL
     * of the base URL plus "/attachments/download/?id=12", with the href kept as the UI URL and
     * the element text as file name.
     */
    private String extractAttachments(String content) {
        for (org.jsoup.nodes.Element el : org.jsoup.Jsoup.parse(content).body().getElementsByClass("edison2wilma-attachment")) {
            if (el.attributes().hasKey("href")) {
                new StringBuilder().append("Href found: ").append(el.attributes().get("href"));
                Uri uri = Uri.parse(el.attributes().get("href"));
                String id = uri.getQueryParameter("id");
                content = content.replace(el.toString(), "");
                String filename = el.wholeText();
                FileInfo file = new FileInfo(id, filename,
                        messageApi.getBaseUrl() + "/attachments/download/?id=" + uri.getQueryParameter("id"), el.attributes().get("href"));
                this.attachments.add(file);
            }
        }
        return content;
    }

    /**
     * Example: going from 0 to 3 characters shows the send button and slides the inbox attach
     * button in; 3 to 0 reverses that; 3 to 5 changes nothing.
     */
    private void updateSendButtonState(Editable s) {
        if (lastTextLength[0] > 0 && s.length() == 0) {
            attachToggle.setDisplayedChild(attachButton);
            ObjectAnimator.ofFloat(attachInboxButton, "translationX", 100f).setDuration(100L).start();
        } else if (lastTextLength[0] < 1 && s.length() > 0) {
            attachToggle.setDisplayedChild(sendButton);
            ObjectAnimator.ofFloat(attachInboxButton, "translationX", 0f).setDuration(100L).start();
        }
        lastTextLength[0] = s.length();
    }

    /**
     * Returns true when any group has the type "r_class"; openRecipientPicker uses it to choose
     * the full picker activity.
     */
    private boolean hasClassRecipients() {
        boolean groupRecipients = false;
        for (RecipientGroup group : recipientGroups) {
            if (group.getGroupType().equals("r_class")) {
                groupRecipients = true;
                break;
            }
        }
        return groupRecipients;
    }

    /**
     * The new authorization state is stored for the current account before signing in again.
     */
    @Override
    public void onAuthSuccess(net.openid.appauth.AuthState state) {
        accountRepo.setAuthState(accountRepo.getCurrentAccount(), state);
        refreshSession();
    }

    /**
     * Retry starts authorization again with the account's settings; the missing-schedule case does
     * nothing here.
     */
    @Override
    public void onAuthError(AuthorizationException error, HashMap<String, String> errors) {
        super.onAuthError(error, errors);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showRetryDialog(ComposeMessageActivity.this, errors, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onSuccess() {
                        refreshSession();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountRepo.setPassword(password, accountRepo.getCurrentAccount());
                        refreshSession();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountRepo.getSettings(accountRepo.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        });
    }

    /**
     * Stores the user's name, the role list as JSON and the role matching the current child's
     * primus id, replaces the stored roles, reloads the profile and then fetches the profile from
     * the server.
     */
    @Override
    public void onLoaded(LoginResponse loginResponse, int what) {
        accountRepo.putUserData(AuthenticatorService.allKeys[3], loginResponse.getUser().getName(), accountRepo.getCurrentAccount());
        accountRepo.putUserData(AuthenticatorService.allKeys[4], new com.google.gson.Gson().toJson(loginResponse.getRoles()), accountRepo.getCurrentAccount());
        for (Role role : loginResponse.getRoles()) {
            if (role.getPrimusId() == accountRepo.getCurrentChild().getPrimusId()) {
                accountRepo.putUserData(AuthenticatorService.allKeys[10], new com.google.gson.Gson().toJson(role), accountRepo.getCurrentAccount());
            }
        }
        contactStore.replaceRoles(loginResponse.getRoles(), accountRepo.getCurrentAccount());
        authParams = accountRepo.getMergedCurrentProfile();
        messageApi.fetchProfile(this, authParams.getWilmaServerUrl(), authParams.getCookies(), authParams.toFormRole());
    }
}
