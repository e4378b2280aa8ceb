/*
 * Covers compose with end-to-end encryption. Before each test, AndroidKeyStoreStandIn is installed
 * and media sounds are given a short duration. compose builds a fresh compose screen and waits for
 * its recipients. encrypt taps the lock item and waits until its title switches to the
 * stop-encrypting string. write picks the teacher in the recipients sheet, sets the subject, types
 * the text and sends. The first test enables encryption as the teacher, then as an added student
 * account that sends. It then reads the stored message raw over HTTP and through MessageViewer.
 * The second test checks that a recipient without a key stops the send.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hootsuite.nachos.NachoTextView;
import com.lorvavo.alrara.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.server.AndroidKeyStoreStandIn;
import stubs.server.PublishedKeys;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/**
 * Job 26 with end-to-end encryption: the teacher and a student each turn encryption on in the
 * compose screen (keys made in the device key store's stand-in, public halves published to the
 * backend); the student sends the teacher an encrypted message and the teacher's viewer shows it
 * decrypted.
 */
@RunWith(AppRunner.class)
public class EncryptedMessageJobTest {

    @Before
    public void deviceKeyStoreAndSounds() {
        // Installed before any screen is built, so keys made by encrypt go into this key store.
        AndroidKeyStoreStandIn.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0)); // the sent / failed sounds
    }

    @Test
    public void studentsEncryptedMessageIsReadDecryptedByTheTeacher() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            ActivityController<ComposeMessageActivity> teacher = compose();
            encrypt(teacher.get());
            // PublishedKeys.published checks whether the server holds a published key under the
            // given number.
            assertTrue(PublishedKeys.published(s.server, 101));
            // The teacher's screen is destroyed before the account switch, so only one compose
            // screen is alive at a time.
            teacher.pause().stop().destroy();

            // The added account becomes current, so the next compose screen and its keys belong to
            // the student.
            app.messages2.AccountSelectSheetTest.addAccount(s, "student", "Student-2026"); // becomes current
            ActivityController<ComposeMessageActivity> student = compose();
            ComposeMessageActivity c = student.get();
            encrypt(c);
            assertTrue(PublishedKeys.published(s.server, 201));
            write(c, "Virtanen Anna", "Secret plan", "Surprise party on Friday.");
            // The send counts as done once the result intent carries the outboxmessage extra.
            SignedIn.await(() -> shadowOf(c).getResultIntent() != null && shadowOf(c).getResultIntent().hasExtra("outboxmessage") ? true : null);
            student.pause().stop().destroy();

            // Switches back to the teacher's account, so the mailbox and the viewer read the
            // teacher's side.
            s.repo.setCurrentAccount(s.account);
            Map<Integer, String> box = MessagesOnServer.mailbox(s);
            // mailbox maps message ids to strings that start with the folder and end with the
            // subject. orElseThrow fails the test when no matching inbox entry exists.
            int id = box.entrySet().stream().filter(e -> e.getValue().endsWith("Secret plan") && e.getValue().startsWith("inbox")).findFirst().orElseThrow().getKey();
            HttpURLConnection get = (HttpURLConnection) new URL(s.base + "/messages/" + id).openConnection();
            get.setRequestProperty("Cookie", s.session());
            // Reads the server's stored copy directly with the teacher's cookie, bypassing the
            // app.
            String stored = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The stored body must name an encryption method and must not contain the plain text.
            assertTrue("the school holds only the ciphertext", stored.contains("encryptMethod") && !stored.contains("Surprise"));
            // The viewer decrypts with the teacher's keys from the key store, so the first row
            // shows the plain text.
            MessageViewer viewer = MessageThreadJobTest.openFromList(s, "Inbox", id);
            TextView body = ((RecyclerView) viewer.findViewById(R.id.messagesView)).getChildAt(0).findViewById(R.id.shortMessageBody);
            assertEquals("Surprise party on Friday.", body.getText().toString().trim());
        }
    }

    /** Picks the teacher in the recipients sheet, sets the subject, types the text and taps send. */
    private static void write(ComposeMessageActivity c, String teacher, String subjectText, String text) {
        c.findViewById(R.id.selectRecipientsBtn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView roles = sheet.findViewById(R.id.rolesView);
        roles.getChildAt(0).performClick(); // "my teachers"
        ShadowLooper.idleMainLooper();
        // Rows without a recipientName view are skipped by the null check, and every row with that
        // name gets its box ticked.
        for (int i = 0; i < roles.getChildCount(); i++) {
            TextView name = roles.getChildAt(i).findViewById(R.id.recipientName);
            if (name != null && name.getText().toString().trim().equals(teacher)) roles.getChildAt(i).findViewById(R.id.selectbox).performClick();
        }
        sheet.findViewById(R.id.buttonDone).performClick();
        ShadowLooper.idleMainLooper();
        c.findViewById(R.id.toolbar).performClick();
        ShadowLooper.idleMainLooper();
        Dialog subject = ShadowDialog.getLatestDialog();
        ((EditText) subject.findViewById(R.id.subjectWriter)).setText(subjectText);
        subject.findViewById(R.id.buttonDone).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) c.findViewById(R.id.messageEditText)).setText(text);
        // Nothing is awaited after send; each caller waits for the outcome it expects.
        c.findViewById(R.id.send_button).performClick();
    }

    /** A recipient without a published key: the screen says so and nothing is sent. */
    @Test
    public void recipientWithoutAKeyStopsTheEncryptedSend() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            ActivityController<ComposeMessageActivity> student = compose();
            ComposeMessageActivity c = student.get();
            encrypt(c);
            assertTrue(PublishedKeys.published(s.server, 201));
            write(c, "Virtanen Anna", "Secret plan", "Surprise party on Friday.");

            // This recipient has published no key, so the send stops with a dialog that shows the
            // encrypting-failed-recipients string.
            assertEquals(c.getString(R.string.wpluscrypt_encrypting_failed_recipients), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
            // No mailbox entry ends with the subject, which shows nothing reached the server.
            assertFalse(MessagesOnServer.mailbox(s).values().stream().anyMatch(m -> m.endsWith("Secret plan")));
            student.pause().stop().destroy();
        }
    }

    /**
     * Builds a compose screen from a plain intent with no extras and waits for its recipients
     * adapter. The caller owns the controller and must destroy it.
     */
    private static ActivityController<ComposeMessageActivity> compose() {
        ActivityController<ComposeMessageActivity> screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeMessageActivity.class)).setup();
        SignedIn.await(() -> ((NachoTextView) screen.get().findViewById(R.id.recipients)).getAdapter());
        return screen;
    }

    /** The lock in the compose screen's menu: makes and publishes the user's keys; returns once the screen encrypts. */
    private static void encrypt(ComposeMessageActivity c) {
        shadowOf(c).clickMenuItem(R.id.encryptMessage);
        String on = c.getString(R.string.stop_encrypt_messages);
        // The item's title turns into the stop-encrypting string only once encryption is on.
        // contentEquals compares the string with the CharSequence title.
        SignedIn.await(() -> on.contentEquals(((androidx.appcompat.widget.Toolbar) c.findViewById(R.id.toolbar)).getMenu().findItem(R.id.encryptMessage).getTitle()) ? true : null);
    }
}
