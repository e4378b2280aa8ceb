/*
 * Tests the compose screen through its real entry points. openAs signs in, brings the messages
 * online on the server, opens the main screen's message list and taps its write button. start then
 * builds ComposeMessageActivity from the recorded intent and waits for the recipients adapter.
 * Helpers drive the recipients picker, the subject sheet and the send button, idling the main
 * looper after each click so posted UI work runs. lastStatus reads the status under the newest
 * thread row, and inOutbox asks the server's message list for the outbox copy. Every compose
 * controller is kept in opened, so stop can destroy them all and close the session after every
 * test, failed ones included.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.hootsuite.nachos.NachoTextView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.model2.ChildProfile;
import avatar.AvatarRepository;
import app.model2.Message3;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 26: a teacher writes a new message on the compose screen and sends it to the stand-in. */
@RunWith(AppRunner.class)
public class ComposeMessageTest {

    /**
     * The session of the current test. It stays null when a test never signed in, which stop
     * checks.
     */
    private SignedIn s;
    private WilmaClient main;
    private ComposeMessageActivity compose;
    /**
     * Every compose controller built by start, in order. stop tears them all down, and tests reach
     * the first one's intent through it.
     */
    private final List<ActivityController<ComposeMessageActivity>> opened = new ArrayList<>();

    @Before
    public void quietSounds() {
        // Gives every media source a 150 ms duration and no preparation delay, so the sounds
        // played for sent and failed statuses can complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0)); // the sent / failed sounds
    }

    /** Signs the user in and opens the compose screen from the write button of the main screen's message list. */
    private void openAs(String user, String password) throws Exception {
        s = SignedIn.as(user, password);
        MessagesOnServer.online(s);
        main = MainScreen.open("messages");
        // Guards against both a missing view and a hidden one, since the write button shows only
        // once the list is up.
        SignedIn.await(() -> main.findViewById(R.id.composeMessage) != null && main.findViewById(R.id.composeMessage).isShown() ? true : null);
        main.findViewById(R.id.composeMessage).performClick();
        start(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** Starts a compose screen as the tap that sent the intent does, once its recipients loaded; the test's end destroys it as leaving it would. */
    private void start(Intent intent) {
        ActivityController<ComposeMessageActivity> screen = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup();
        opened.add(screen);
        compose = screen.get();
        // getAdapter returns null until the recipients are loaded, so await holds the test until
        // names can be matched to chips.
        SignedIn.await(() -> ((NachoTextView) compose.findViewById(R.id.recipients)).getAdapter());
    }

    @After
    public void stop() {
        // Runs pause, stop and destroy in that order, the lifecycle a left screen goes through.
        for (ActivityController<ComposeMessageActivity> screen : opened) screen.pause().stop().destroy();
        // Closes the session even when the test failed partway.
        if (s != null) s.close();
    }

    @Test
    public void pickedRecipientSubjectAndBodyAreSentAndListedInTheOutbox() throws Exception {
        openAs("teacher", "Teacher-2026");
        pickRecipient("Korhonen Mikko");
        enterSubject("Field trip");
        typeAndSend("Bus leaves at 8.");

        // The send finishes asynchronously. The status under the last message switches to the sent
        // string once the server has accepted it.
        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        assertEquals("Field trip", compose.getTitle().toString());
        // For this single recipient the subtitle is the name, the short code in parentheses and a
        // trailing space.
        assertEquals("Korhonen Mikko (KOM) ", String.valueOf(compose.getSupportActionBar().getSubtitle()));
        assertNotNull("the stand-in lists the message in the outbox", inOutbox("Field trip"));
    }

    @Test
    public void studentPicksATeacherInTheSheetAndAllowsCollatedReplies() throws Exception {
        openAs("student", "Student-2026");
        // Both switches in the message settings dialog are turned on before any recipient is
        // picked. The outbox copy is later expected to allow collated replies.
        Shadows.shadowOf(compose).clickMenuItem(R.id.messageSettings);
        ShadowLooper.idleMainLooper();
        Dialog options = ShadowDialog.getLatestDialog();
        ((Switch) options.findViewById(R.id.recipients_secother)).setChecked(true);
        ((Switch) options.findViewById(R.id.recipients_serother)).setChecked(true);
        options.findViewById(R.id.buttonDone2).performClick();

        compose.findViewById(R.id.selectRecipientsBtn).performClick(); // no classes: the sheet, not the picker
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView roles = sheet.findViewById(R.id.rolesView);
        roles.getChildAt(0).performClick(); // opens the "my teachers" group
        ShadowLooper.idleMainLooper();
        // Once the group is open, its members are rows of the same RecyclerView. Rows without a
        // recipientName view are skipped by the null check.
        for (int i = 0; i < roles.getChildCount(); i++) {
            TextView name = roles.getChildAt(i).findViewById(R.id.recipientName);
            if (name != null && name.getText().toString().trim().equals("Virtanen Anna")) roles.getChildAt(i).findViewById(R.id.selectbox).performClick();
        }
        sheet.findViewById(R.id.buttonDone).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one chip shows that the sheet's selection reached the recipients field.
        assertEquals(1, ((NachoTextView) compose.findViewById(R.id.recipients)).getAllChips().size());
        enterSubject("Homework question");
        typeAndSend("Is exercise 3 for Friday?");

        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        assertTrue("the stand-in allows collated replies", inOutbox("Homework question").isAllowCollatedReply());
    }

    @Test
    public void textSentAfterTheFirstMessageGoesAsAReplyToIt() throws Exception {
        openAs("teacher", "Teacher-2026");
        pickRecipient("Korhonen Mikko");
        enterSubject("Field trip");
        typeAndSend("Bus leaves at 8.");
        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);

        // A second send in the same screen adds to the existing thread instead of starting a new
        // message with its own subject.
        typeAndSend("Bring lunch.");

        RecyclerView thread = compose.findViewById(R.id.messagesView);
        // Both conditions are needed. On its own, the first row's sent status would make the
        // status check pass before the second message exists.
        SignedIn.await(() -> thread.getChildCount() == 2 && compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        assertEquals("Bring lunch.", ((TextView) thread.getChildAt(1).findViewById(R.id.shortMessageBody)).getText().toString().trim());
        // The server counts one reply on the first message.
        assertEquals(1, inOutbox("Field trip").getReplies());
    }

    @Test
    public void withoutRecipientSendOpensThePickerAndSendsNothing() throws Exception {
        openAs("teacher", "Teacher-2026");
        enterSubject("Field trip");
        typeAndSend("Bus leaves at 8.");

        // With no recipient, the send click starts the picker instead of sending, and no outbox
        // message gets that subject.
        Intent next = Shadows.shadowOf(compose).getNextStartedActivity();
        assertEquals(RecipientsPickerActivity.class.getName(), next.getComponent().getClassName());
        assertNull(inOutbox("Field trip"));
    }

    @Test
    public void withoutSubjectSendAsksForOneAndSendsNothing() throws Exception {
        openAs("teacher", "Teacher-2026");
        pickRecipient("Korhonen Mikko");
        typeAndSend("Bus leaves at 8.");

        // A missing subject opens the subject sheet, recognised by its subjectWriter field on the
        // latest dialog.
        assertNotNull("the subject sheet is open", ShadowDialog.getLatestDialog().findViewById(R.id.subjectWriter));
        assertEquals("the text stays for the next try", "Bus leaves at 8.", ((EditText) compose.findViewById(R.id.messageEditText)).getText().toString());
        assertNull(inOutbox("Bus leaves at 8."));
    }

    @Test
    public void refusedSendMarksTheMessageFailed() throws Exception {
        openAs("teacher", "Teacher-2026");
        pickRecipient("Korhonen Mikko");
        enterSubject("Field trip");
        // Expiring every session on the server before the send makes the server refuse it, so the
        // status turns to the failed string.
        s.server.expireSessions();
        typeAndSend("Bus leaves at 8.");

        SignedIn.await(() -> compose.getString(R.string.wilma_message_failed).equals(lastStatus()) ? true : null);
    }

    @Test
    public void leavingWithTextSavesADraftThatReopensAndIsSentInItsPlace() throws Exception {
        openAs("teacher", "Teacher-2026");
        pickRecipient("Korhonen Mikko");
        enterSubject("Field trip");
        ((EditText) compose.findViewById(R.id.messageEditText)).setText("Bus leaves at 8.");
        // Back with text present opens a dialog that offers to save the text. Its buttonDone is
        // the save choice.
        compose.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDone).performClick(); // "save as draft"

        SignedIn.await(() -> compose.isFinishing() ? true : null);
        ShadowActivity closed = Shadows.shadowOf(compose);
        // The draft goes back to the caller as this result code plus a serialized Message3 under
        // draftmessage, filed in drafts.
        assertEquals(Message3.DEFAULT_TYPE_FIFTEEN, closed.getResultCode());
        Message3 draft = (Message3) closed.getResultIntent().getSerializableExtra("draftmessage");
        assertEquals("drafts", draft.getFolder());
        // Delivers the result to the main screen with the original compose intent as the request,
        // so the list takes in the draft.
        Shadows.shadowOf(main).receiveResult(opened.get(0).getIntent(), closed.getResultCode(), closed.getResultIntent()); // back in the list

        // MessageThreadJobTest.tapInList taps the draft's row in the Drafts list and returns the
        // compose intent that the tap starts.
        Intent reopen = MessageThreadJobTest.tapInList(main, "Drafts", draft.getId());
        start(reopen);
        EditText text = compose.findViewById(R.id.messageEditText);
        SignedIn.await(() -> text.getText().length() > 0 ? true : null); // the draft loads after the recipients
        assertEquals("Bus leaves at 8.", text.getText().toString());
        assertEquals(1, ((NachoTextView) compose.findViewById(R.id.recipients)).getAllChips().size());
        compose.findViewById(R.id.send_button).performClick();

        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        // A reopened draft that is sent returns a different result code, and echoes the position
        // extra from the intent that reopened it.
        assertEquals(Message3.DEFAULT_TYPE_SIXTEEN, Shadows.shadowOf(compose).getResultCode());
        assertEquals(reopen.getStringExtra("position"), Shadows.shadowOf(compose).getResultIntent().getStringExtra("position"));
        assertNotNull(inOutbox("Field trip"));
    }

    @Test
    public void attachedFileIsUploadedAndItsLinkGoesWithTheMessage() throws Exception {
        openAs("teacher", "Teacher-2026");
        // The file is written to the app cache so a file Uri can point at it.
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "worksheet.txt");
        Files.write(sheet.toPath(), "Exercises 1-5".getBytes(StandardCharsets.UTF_8));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        compose.findViewById(R.id.attach_button).performClick();
        Intent chooser = Shadows.shadowOf(compose).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT is an ACTION_GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Feeds the chooser's result back with the file's Uri, as a picked document would arrive.
        Shadows.shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sheet)));

        RecyclerView attachments = compose.findViewById(R.id.attachmentsView);
        SignedIn.await(() -> attachments.getChildCount() > 0 ? true : null); // uploaded to the backend's store
        assertEquals("worksheet.txt", ((TextView) attachments.getChildAt(0).findViewById(R.id.attachmentName)).getText().toString());
        pickRecipient("Korhonen Mikko");
        enterSubject("Worksheet");
        typeAndSend("For Monday.");

        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        Message3 sent = (Message3) Shadows.shadowOf(compose).getResultIntent().getSerializableExtra("outboxmessage");
        // The sent HTML must hold a link to the uploaded attachment's id with the file name as its
        // text. (?s) lets .* match across line breaks in the body.
        assertTrue(sent.getContentHtml(), sent.getContentHtml().matches("(?s).*<a href=\"https://attachments\\.example/attachment/\\?id=\\w+\">worksheet\\.txt</a>.*"));
    }

    @Test
    public void messageForwardedFromItsThreadKeepsItsTextAndReturnsTheSentCopy() throws Exception {
        s = SignedIn.as("teacher", "Teacher-2026");
        // Opens the message with this id from the Unread list through the thread test's helper.
        MessageViewer viewer = MessageThreadJobTest.openFromList(s, "Unread", 1002);
        // long press on the message, then Forward in the selection bar's menu
        ((RecyclerView) viewer.findViewById(R.id.messagesView)).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        ((ActionBarContextView) viewer.findViewById(androidx.appcompat.R.id.action_mode_bar)).showOverflowMenu();
        ShadowLooper.idleMainLooper();
        // The overflow menu shows as a popup whose content view is a ListView of menu rows. The
        // rows are matched by their text.
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // performItemClick with the row's view and position triggers the Forward item.
            // startsWith lets the row carry extra text after the label.
            if (MainScreen.text(menu.getChildAt(i)).startsWith(viewer.getString(R.string.action_forwardmsg))) menu.performItemClick(menu.getChildAt(i), i, i);
        }
        start(Shadows.shadowOf(viewer).getNextStartedActivity());
        assertEquals("The school's Christmas party is on 21.12. at 10:00 in the gym.", ((EditText) compose.findViewById(R.id.messageEditText)).getText().toString().trim());
        pickRecipient("Korhonen Mikko");
        // No subject is entered because the forward already carries one, so send goes straight
        // through.
        compose.findViewById(R.id.send_button).performClick();

        SignedIn.await(() -> compose.getString(R.string.wilma_message_sent).equals(lastStatus()) ? true : null);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(compose).getResultCode());
        // A forward returns RESULT_OK and the sent copy under forwardmessage, with its subject
        // prefixed by Fwd.
        Message3 forwarded = (Message3) Shadows.shadowOf(compose).getResultIntent().getSerializableExtra("forwardmessage");
        assertEquals("Fwd: Christmas party", forwarded.getSubject());
        assertNotNull(inOutbox("Fwd: Christmas party"));
    }

    /** Opens the picker from the recipients button, ticks the named person on the teachers tab and returns. */
    private void pickRecipient(String name) {
        compose.findViewById(R.id.selectRecipientsBtn).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = Shadows.shadowOf(compose).getNextStartedActivity();
        RecipientsPickerActivity picker = Robolectric.buildActivity(RecipientsPickerActivity.class, pick).setup().get();
        ViewPager2 pager = picker.findViewById(R.id.tab_container);
        // Passing false switches pages without the scroll animation.
        pager.setCurrentItem(1, false); // "<school>: Teachers"
        ShadowLooper.idleMainLooper();
        // The page's list is created after the switch, so it is waited for rather than looked up
        // at once.
        RecyclerView list = SignedIn.await(() -> pager.findViewById(R.id.recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Names are trimmed before comparing, and every row with that name gets its box
            // ticked.
            if (((TextView) row.findViewById(R.id.recipientName)).getText().toString().trim().equals(name)) {
                row.findViewById(R.id.selectbox).performClick();
            }
        }
        // Back closes the picker with its result, whose selected extra is a key into
        // AvatarRepository.
        picker.onBackPressed();
        ShadowActivity result = Shadows.shadowOf(picker);
        String key = result.getResultIntent().getStringExtra("selected");
        SignedIn.await(() -> new AvatarRepository(picker).exists(key) ? true : null); // saved off the main thread
        // Hands the picker's result to compose as the answer to the pick intent. The chip count
        // must then be exactly one.
        Shadows.shadowOf(compose).receiveResult(pick, result.getResultCode(), result.getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((NachoTextView) compose.findViewById(R.id.recipients)).getAllChips().size());
    }

    /**
     * Tapping the toolbar opens the subject sheet. The subject is typed and confirmed with the
     * sheet's done button.
     */
    private void enterSubject(String subject) {
        compose.findViewById(R.id.toolbar).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.subjectWriter)).setText(subject);
        sheet.findViewById(R.id.buttonDone).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void typeAndSend(String text) {
        ((EditText) compose.findViewById(R.id.messageEditText)).setText(text);
        // The looper idle after the click runs the posted UI work. The server's answer may come
        // later, which is why callers await the status.
        compose.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The send status under the last message of the thread. */
    private String lastStatus() {
        // Idles first so queued updates are shown. Returns the send-status text of the last row,
        // or null while the thread is empty.
        ShadowLooper.idleMainLooper();
        RecyclerView thread = compose.findViewById(R.id.messagesView);
        if (thread.getChildCount() == 0) return null;
        return ((TextView) thread.getChildAt(thread.getChildCount() - 1).findViewById(R.id.text_send_status)).getText().toString();
    }

    /** The teacher's message with that subject as the stand-in lists it, or null. */
    private Message3 inOutbox(String subject) {
        // Lists the current profile's messages from the server with the profile's cookies and
        // role. Returns the first outbox message whose subject equals the one given.
        // subject.equals keeps a null subject from the server from throwing.
        ChildProfile profile = s.repo.getMergedCurrentProfile();
        for (Message3 m : s.repo.getApiClient().fetchMessages(s.base, profile.getCookies(), profile.toFormRole())) {
            if (subject.equals(m.getSubject()) && "outbox".equals(m.getFolder())) return m;
        }
        return null;
    }
}
