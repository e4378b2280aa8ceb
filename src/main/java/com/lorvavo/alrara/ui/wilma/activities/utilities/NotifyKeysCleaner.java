/*
 * Removes every notification key the server lists for the current profile, then deletes this
 * device's push token. Loading runs through a chain of callbacks: fetching the form key leads to
 * onLoaded, which requests the key list, and onKeysLoaded fills existingKeys and enables the
 * button. Pressing the button flips the shared running flag and walks existingKeys one request at
 * a time, with each delete callback starting the next and activeIterator marking which walk is
 * current. Every step is appended to an on-screen log, and closing or going back is blocked while
 * running is set.
 */
package com.lorvavo.alrara.ui.wilma.activities.utilities;

import account.AccountRepository;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.TeacherRecipient;
import push.PushRegistrar;
import com.google.android.gms.tasks.OnFailureListener;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NotifyKeysCleaner extends SignInActivity2 implements WilmaClient2.ExcuseStatusListener, WilmaClient2.KeyDeleteCallback {

    /**
     * Set while a deletion pass is under way. It stops the chain of deletes and blocks leaving the
     * screen, and is cleared by the stop button or by the final token step.
     */
    private boolean running = false;

    private TextView logView;
    private FloatingActionButton fab;

    /**
     * The whole log is kept in memory so each new line can re-set the TextView with everything
     * shown so far.
     */
    private final StringBuilder logText = new StringBuilder();
    private AsyncTask cleanTask;

    /**
     * Keys still to delete. Successful deletes remove their entries, so after a stop or a partial
     * failure only the remaining keys are tried on the next start.
     */
    private final List<String> existingKeys = new ArrayList<>();
    /**
     * Identifies the current pass so callbacks from an earlier, abandoned iterator can be ignored.
     */
    private Iterator activeIterator;

    private final String tag = this.getClass().getSimpleName();

    private AccountRepository session;
    private WilmaClient2 client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_notify_keys_cleaner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is refused while a pass is running.
                if (!running) {
                    finish();
                }
            }
        });
        logView = findViewById(R.id.logs);
        client = WilmaClient2.getInstance(this);
        fab = findViewById(R.id.fab);
        // Stays disabled until onKeysLoaded has filled existingKeys.
        fab.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is picked before the flag flips, so starting shows the stop icon and
                // stopping shows the start icon.
                fab.setImageResource(!running ? R.drawable.ic_stop : R.drawable.ic_start);
                if (!running) {
                    running = true;
                    startDeletion();
                    logResource(R.string.wilma_deleting_keys);
                } else {
                    // Stopping only clears the flag. A request already sent still completes, and
                    // its callback then sees running as false and sends nothing more.
                    running = false;
                    logResource(R.string.wilma_deleting_stopped);
                }
            }
        });

        fetchExistingKeys();
    }

    // Once the old keys are gone, removes this device's current push token as well
    private void deleteCurrentToken() {
        // The token is obtained asynchronously and handed to deleteToken. If obtaining it fails,
        // the pass ends with the failure message and the button is reset.
        PushRegistrar.register(this, WilmaFirebaseMessagingService.messagesSenderId).getToken().addOnSuccessListener(this::deleteToken).addOnFailureListener(new OnFailureListener() {
            private void showDeleteFailure() {
                logLine(getString(R.string.wilma_deleting_done_fail));
                fab.setImageResource(R.drawable.ic_start);
                running = false;
            }

            @Override
            public void onFailure(Exception ex) {
                runOnUiThread(() -> showDeleteFailure());
            }
        });
    }

    // Deletes keys one after another until the iterator is exhausted or cleaning is stopped
    private void deleteNextKey(Iterator iterator) {
        // Checked on each step, so a stop takes effect after the request in flight instead of
        // interrupting it.
        if (running) {
            String key = (String) iterator.next();
            client.removeNotificationKey(new WilmaClient2.KeyDeleteCallback() {
                @Override
                public void onSuccess(String result, int index) {
                    // A callback from a pass that a restart has replaced must not touch the list
                    // or continue, because the new iterator now owns it.
                    if (iterator != activeIterator) {
                        return;
                    }
                    // Only successful deletes leave the list. For example, with keys a, b, c, if b
                    // fails and then c succeeds, existingKeys ends holding just b.
                    iterator.remove();
                    logLine(getString(R.string.wilma_notification_key_removed, key));
                    if (iterator.hasNext()) {
                        deleteNextKey(iterator);
                    } else {
                        logResource(R.string.wilma_deleting_finished);
                        deleteCurrentToken();
                    }
                }

                @Override
                public void onKeysLoaded(List<String> keys, int index) {

                }

                @Override
                public void onError(HashMap<String, String> error, int index) {
                    if (iterator != activeIterator) {
                        return;
                    }
                    // A failed key is logged and skipped so one error does not halt the pass. The
                    // last key, whether it succeeds or fails, moves on to the token step.
                    logLine("Failed to delete: " + error.toString());
                    if (iterator.hasNext()) {
                        deleteNextKey(iterator);
                    } else {
                        logResource(R.string.wilma_deleting_finished);
                        deleteCurrentToken();
                    }
                }

                @Override
                public void onResponse(LoginResponse response, int index) {

                }

                @Override
                public void onProgress(String message, int index) {

                }
            }, session.getCurrentProfile().getWilmaServerUrl(), session.getCurrentProfile().getCookies(), session.getCurrentProfile().getFormKey(), key);
        }
    }

    private void startDeletion() {
        if (running) {
            // Each start takes a fresh iterator over what is left. For example, if a and b are
            // deleted from a, b, c before a stop, a restart begins at c.
            Iterator iterator = existingKeys.iterator();
            activeIterator = iterator;
            if (iterator.hasNext()) {
                deleteNextKey(iterator);
            }
        }
    }

    private void fetchExistingKeys() {
        logResource(R.string.wilma_getting_existing_keys);
        // The client reports back through onLoaded, which continues the loading chain.
        client.getFormKey(this, session.getCurrentProfile().getWilmaServerUrl(), session.getCurrentProfile().getCookies());
    }

    private void deleteToken(String token) {
        // The listener is large, but only onError and onMessageSent(int) act, ending the pass with
        // failure or success. The other methods are empty.
        client.removeNotificationToken(new WilmaClient2.DataListener() {
            @Override
            public void onMessagesLoaded(List<Message3> messages, String serverDate, int index) {

            }

            @Override
            public void onReplyLoaded(int messageId, int status, Message3 message3, Message2 message2) {

            }

            @Override
            public void onMessageContentLoaded(String response, Message3 messageId, int index, int jsonid) {

            }

            @Override
            public void onMessageUnarchived(int count) {

            }

            @Override
            public void onError(HashMap<String, String> error, int index) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logLine(getString(R.string.wilma_deleting_done_fail));
                        fab.setImageResource(R.drawable.ic_start);
                        running = false;
                    }
                });
            }

            @Override
            public void onMessageSent(int status) {
                runOnUiThread(() -> {
                    logLine(getString(R.string.wilma_deleting_done));
                    // Re-enabled so another pass can be run.
                    fab.setEnabled(true);
                    fab.setImageResource(R.drawable.ic_start);
                    running = false;
                });
            }

            @Override
            public void onFilesLoaded(List<FileInfo> files, int index) {

            }

            @Override
            public void onFileLoaded(FileInfo file, int index) {

            }

            @Override
            public void onMessageLoaded(Message3 response, int index) {

            }

            @Override
            public void onMessageRestored(int index, boolean result) {

            }

            @Override
            public void onMessageSent(String response, Message3 data, int index, int jsonid) {

            }

            @Override
            public void onMessagesMarkedRead(int status) {

            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> recipients, int index) {

            }

            @Override
            public void onMessageArchived(int code) {

            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails details, int index) {

            }
        }, session.getCurrentProfile().getWilmaServerUrl(), session.getCurrentProfile().getCookies(), session.getCurrentProfile().getFormKey(), token);
    }

    /**
     * Works like logLine but resolves a string resource first.
     */
    private void logResource(@StringRes int text) {
        logText.append(getString(text));
        logText.append("\n");
        logView.setText(logText);
    }

    private void logLine(String text) {
        logText.append(text);
        logText.append("\n");
        logView.setText(logText);
    }

    @Override
    public void onSuccess(String session_id, int index) {

    }

    @Override
    public void onLoaded(LoginResponse response, int index) {
        logLine("Got formkey");
        // The form key from the response is handed to the session store before the key list is
        // requested.
        session.setKeyValueByIndex(3, response.getUser().getFormKey());
        logLine("Saved formkey");
        logLine("Loading Notification keys");
        client.fetchNotificationKeys(this, session.getMergedCurrentProfile().getWilmaServerUrl(), session.getMergedCurrentProfile().getCookies());
    }

    @Override
    public void onKeysLoaded(List<String> keys, int index) {
        logResource(R.string.wilma_notification_keys_fetched);

        // Entries are numbered from zero in the log.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            logLine(getString(R.string.wilma_notification_key_listentry, String.valueOf(i), key));
        }
        logResource(R.string.wilma_start_cleaning_nkeys);
        // Keys are appended to what is already held, not replacing it.
        existingKeys.addAll(keys);
        fab.setEnabled(true);
    }

    @Override
    public void onError(HashMap<String, String> error, int index) {

    }

    @Override
    public void onProgress(String message, int index) {

    }

    @Override
    public void onResponse(LoginResponse response, int index) {

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a pass is running, matching the toolbar close button.
        if (!running) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cleanTask != null)
            cleanTask.cancel(true);
    }
}
