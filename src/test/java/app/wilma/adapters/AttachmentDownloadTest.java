/*
 * Covers a signed-in teacher's message attachments end to end: the app's own client uploads a file
 * and sends a message linking it, MessageViewer opens that message, and the test taps the
 * attachment row. A text file's first tap saves it in the Download folder and shows the downloaded
 * notice; the second tap starts a chooser whose view intent points at the attachment provider. An
 * image is fetched into the app's attachments folder for its preview and opens from there, and a
 * link to a missing file leaves an HTTP 404 error on screen. upload and send wait on a proxy
 * listener that fails the test on any onError.
 */
package app.wilma.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.Message3;
import app.model2.MessageFlags;
import app.model2.TeacherRecipient;
import app.wilma.WilmaClient2;
import testing.AppRunner;
import testing.SignedIn;

/** Job 29: a teacher opens a sent message, taps its attachment to download it, then taps it again to open it. */
@RunWith(AppRunner.class)
public class AttachmentDownloadTest {

    private SignedIn s;
    private File downloads;

    @Before
    public void signIn() throws Exception {
        s = SignedIn.as("teacher", "Teacher-2026");
        s.useBackend();
        // A phone keeps its Download folder in its external storage; Robolectric puts the two apart.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Making the Download folder's parent the external storage directory lets the app's
        // download path and this test's check meet at the same folder.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // FileProvider caches its roots in a static map that outlives this test's app; a new process starts without it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it; clearing it makes the provider compute its
        // roots again from this test's app and storage paths.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() { s.close(); }

    @Test
    public void tappedAttachmentIsDownloadedThenOpensThroughTheAttachmentProvider() throws Exception {
        File sheet = new File(RuntimeEnvironment.getApplication().getCacheDir(), "worksheet.txt");
        Files.write(sheet.toPath(), "Exercises 1-5".getBytes(StandardCharsets.UTF_8));
        // One file is uploaded, so the first entry of the returned list is its FileInfo.
        FileInfo uploaded = upload(sheet, "text/plain").get(0);
        // The body links the upload by its UI url, which is how the viewer finds it as an
        // attachment of the message.
        MessageViewer viewer = open(send("Worksheet", "<p>For Monday.</p><a href=\"" + uploaded.getUiUrl() + "\">worksheet.txt</a>"));

        // The thread loads after setup, so the wait repeats until attachmentRow stops returning
        // null.
        View row = SignedIn.await(() -> attachmentRow(viewer));
        assertEquals("worksheet.txt", ((TextView) row.findViewById(R.id.attachmentName)).getText().toString());
        row.performClick();
        File saved = new File(downloads, "worksheet.txt");
        // The lambda yields null until the file exists with content, which keeps the wait going; a
        // file that exists but is still empty does not end it.
        SignedIn.await(() -> saved.isFile() && saved.length() > 0 ? true : null);
        assertEquals("Exercises 1-5", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        SignedIn.await(() -> shows(viewer.getWindow().getDecorView(), viewer.getString(R.string.wilma_attachment_downloaded)) ? true : null);

        // The row is looked up again because the view shown after the download may not be the one
        // clicked before.
        SignedIn.await(() -> attachmentRow(viewer)).performClick();
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started activity is a chooser, and the view intent it offers travels in
        // EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.lorvavo.alrara.attachmentprovider/downloads/worksheet.txt"), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void imageAttachmentIsCachedAsItsPreviewAndOpensFromTheCache() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "class-photo.png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", photo);
        FileInfo uploaded = upload(photo, "image/png").get(0);
        MessageViewer viewer = open(send("Class photo", "<p>Here it is.</p><a href=\"" + uploaded.getUiUrl() + "\">class-photo.png</a>"));

        // The preview cache name is built from the upload's file id and its extension, inside the
        // app's attachments folder.
        File cached = new File(new File(viewer.getFilesDir(), "attachments"), "alrara-attachment-" + uploaded.getFileId() + ".png");
        SignedIn.await(() -> cached.isFile() && cached.length() > 0 ? true : null); // downloaded for the preview
        View row = SignedIn.await(() -> attachmentRow(viewer));
        // Image rows show their name in R.id.fileName rather than in R.id.attachmentName.
        assertEquals("class-photo.png", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        row.performClick();

        Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.lorvavo.alrara.attachmentprovider/attachments/" + cached.getName()), view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void attachmentGoneFromTheServerShowsTheDownloadError() throws Exception {
        MessageViewer viewer = open(send("Worksheet", "<p>For Monday.</p><a href=\"https://attachments.example/attachment/?id=removed\">worksheet.txt</a>"));

        View row = SignedIn.await(() -> attachmentRow(viewer));
        row.performClick();

        SignedIn.await(() -> shows(viewer.getWindow().getDecorView(), "Error: Server returned HTTP 404") ? true : null);
        // After the failed download the Download folder may hold either no file or an empty one,
        // and both pass.
        assertTrue(!new File(downloads, "worksheet.txt").exists() || new File(downloads, "worksheet.txt").length() == 0);
    }

    /** Uploads the file to the backend's attachment store with the app's client, as the compose screen does. */
    @SuppressWarnings("unchecked")
    private List<FileInfo> upload(File file, String type) {
        ChildProfile p = s.repo.getMergedCurrentProfile();
        Object[] stored = new Object[1];
        // The listener takes argument 0 of onFilesLoaded; cookies and role come from the merged
        // current profile, as they would for the compose screen.
        s.repo.getApiClient().uploadFile(listener("onFilesLoaded", 0, out -> stored[0] = out), Uri.fromFile(file), type, s.base, p.getCookies(), p.toFormRole());
        return (List<FileInfo>) SignedIn.await(() -> stored[0]);
    }

    /** Sends the message to the principal with the app's client and returns it as the outbox lists it. */
    private Message3 send(String subject, String html) {
        ChildProfile p = s.repo.getMergedCurrentProfile();
        Object[] sent = new Object[1];
        // The listener takes argument 1 of onMessageSent, and only when it is a Message3, which is
        // what open needs to build the viewer.
        s.repo.getApiClient().sendMessage(listener("onMessageSent", 1, out -> sent[0] = out), 0, s.base, p.getCookies(), subject, html,
                List.of(new TeacherRecipient(102, "Korhonen Mikko", "KOM", true, false, null, null)), new MessageFlags(false, false), p.toFormRole());
        return (Message3) SignedIn.await(() -> sent[0]);
    }

    private MessageViewer open(Message3 message) {
        // The message travels to MessageViewer in the "message" extra, as the viewer reads it when
        // built.
        return Robolectric.buildActivity(MessageViewer.class, new Intent(RuntimeEnvironment.getApplication(), MessageViewer.class).putExtra("message", message)).setup().get();
    }

    /** The first attachment row under the thread's messages, once it is there. */
    private static View attachmentRow(MessageViewer viewer) {
        // Each child of the thread list is a laid-out message; returning null until one has an
        // attachment row tells the wait to go on.
        RecyclerView thread = viewer.findViewById(R.id.messagesView);
        for (int i = 0; i < thread.getChildCount(); i++) {
            RecyclerView rows = thread.getChildAt(i).findViewById(R.id.attachmentsView);
            if (rows != null && rows.getChildCount() > 0) return rows.getChildAt(0);
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        // A prefix match lets texts that add detail after the expected words still count.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return true;
        // Walks the whole view tree depth first and stops at the first match.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** A DataListener that hands one callback's argument to out and reports errors. */
    private static WilmaClient2.DataListener listener(String method, int arg, java.util.function.Consumer<Object> out) {
        return (WilmaClient2.DataListener) Proxy.newProxyInstance(AttachmentDownloadTest.class.getClassLoader(), new Class<?>[]{WilmaClient2.DataListener.class}, (proxy, m, args) -> {
            // For argument 1 only a Message3 is handed on; other calls and other methods are
            // ignored.
            if (m.getName().equals(method) && args.length > arg && (arg != 1 || args[1] instanceof Message3)) out.accept(args[arg]);
            if (m.getName().equals("onError")) throw new AssertionError("stand-in refused: " + args[0]);
            return null;
        });
    }
}
