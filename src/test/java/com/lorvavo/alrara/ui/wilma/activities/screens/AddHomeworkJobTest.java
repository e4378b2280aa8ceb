/*
 * Tests the homework form reached from the homework page. `openForm` uses another test's helper to
 * show the page, waits for the add button with the progress bar hidden, and starts
 * `AddHomeworkActivity` with the intent the tap produced. The tests type text, pick a course from
 * a popup list found by `listIn`, or answer the speech and file pickers by handing results back
 * through the shadow activity. `pickFile` registers `MediaStoreStandIn` under the media store
 * authority, denies the camera and returns once the attachment row has stopped loading. What was
 * sent is read from the "homework" extra of the result intent.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import app.homework2.HomeworksJobTest;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import testing.AppRunner;
import testing.SignedIn;

/** Job 48: adding a homework entry for a course from the homework page's add button. */
@RunWith(AppRunner.class)
public class AddHomeworkJobTest {

    @Test
    public void addHomeworkForACourse() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            AddHomeworkActivity add = openForm(s);
            ((EditText) add.findViewById(R.id.content_et)).setText("Exercises 7-9 on page 50");
            add.findViewById(R.id.editText).performClick(); // the course list pops up
            // Runs pending main-thread work so the course popup is showing before its window is
            // read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // The popup's content view may wrap the list, so `listIn` searches it.
            android.widget.ListView courses = listIn(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            // Clicks position 0 with no view, which picks the first course, shown as "Mathematics
            // 7A MA7A".
            courses.performItemClick(null, 0, 0);
            assertEquals("Mathematics 7A MA7A", ((TextView) add.findViewById(R.id.editText)).getText().toString());
            add.findViewById(R.id.add).performClick();
            // The form finishing is taken as the sign that saving has ended.
            SignedIn.await(() -> add.isFinishing() ? true : null);
            // the backend's answer: the shared entry for the picked course
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
            app.homework3.Homework saved = (app.homework3.Homework) shadowOf(add).getResultIntent().getSerializableExtra("homework");
            // The saved entry must carry the course picked at position 0.
            assertEquals("MA7A", saved.getCourse().getCaption());
        }
    }

    @Test
    public void emptyTextIsMarkedAndNothingIsSent() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            AddHomeworkActivity add = openForm(s);
            // Tapping add with the text empty must set the error on the field, keep the form open
            // and leave the field enabled.
            add.findViewById(R.id.add).performClick();
            assertEquals(add.getString(R.string.hw_empty), String.valueOf(((EditText) add.findViewById(R.id.content_et)).getError()));
            assertFalse(add.isFinishing());
            assertTrue(add.findViewById(R.id.content_et).isEnabled());
        }
    }

    @Test
    public void speechInputAddsOnlyTheBestHypothesis() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            AddHomeworkActivity add = openForm(s);
            ((EditText) add.findViewById(R.id.content_et)).setText("Read");
            // The record button starts an activity for a result. The intent of that request is
            // answered below as the recognizer would answer it.
            add.findViewById(R.id.recordButton).performClick();
            // the recognizer's answer: the best hypothesis first, then a variant of the same words
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new java.util.ArrayList<>(java.util.List.of("page 5", "page five"))));
            // Only the first hypothesis is added, after a space: "Read" plus " " plus "page 5".
            assertEquals("Read page 5", ((EditText) add.findViewById(R.id.content_et)).getText().toString());
        }
    }

    /** Native graphics, so that a file that is no image decodes to nothing, as on a phone. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPickedFileThatIsNoImageEndsItsAttachmentRowWithoutACrash() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            AddHomeworkActivity add = openForm(s);
            // A few bytes with a PDF header, written into the form's cache directory, form a file
            // that is not an image.
            java.io.File worksheet = new java.io.File(add.getCacheDir(), "worksheet.pdf");
            java.nio.file.Files.write(worksheet.toPath(), "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));

            // The test passes when `pickFile` returns without an exception.
            pickFile(add, worksheet);
        }
    }

    /** Native graphics, so that the photo is really encoded and compressed, as on a phone. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLargePhotoIsSentCompressedUnderTheLimit() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            AddHomeworkActivity add = openForm(s);
            // a noisy photo whose best-quality JPEG is well over the 1024000-byte limit
            java.util.Random random = new java.util.Random(1);
            // 1000 by 1000 opaque pixels of random colour: the 0xff000000 bits set full alpha and
            // `nextInt` gives 24 colour bits. Seed 1 makes every run the same, and the noise keeps
            // the JPEG large.
            int[] pixels = new int[1000 * 1000];
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
            java.io.File photo = new java.io.File(add.getCacheDir(), "photo.jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                android.graphics.Bitmap.createBitmap(pixels, 1000, 1000, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
            }
            // Checks the premise: at quality 100 the file already exceeds the limit.
            assertTrue(photo.length() > 1024000);

            pickFile(add, photo);

            ((EditText) add.findViewById(R.id.content_et)).setText("Draw the graph");
            add.findViewById(R.id.editText).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            listIn(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            // what the school received for the attachment
            app.homework3.Homework saved = (app.homework3.Homework) shadowOf(add).getResultIntent().getSerializableExtra("homework");
            // Downloads the attachment from the address the server gave, so the measured size is
            // what the server received.
            try (java.io.InputStream in = new java.net.URL(saved.getAttachments().get(0).getDownloadUrl()).openStream()) {
                int sent = in.readAllBytes().length;
                assertTrue("sent " + sent + " bytes", sent < 1024000);
            }
        }
    }

    /** The homework page opened and its add button tapped: the form it starts. */
    static AddHomeworkActivity openForm(SignedIn s) throws Exception {
        WilmaClient main = HomeworksJobTest.openHomework(s);
        // Waits until the add button exists and the progress bar is no longer visible.
        SignedIn.await(() -> main.findViewById(R.id.addButton) != null && main.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() != android.view.View.VISIBLE ? true : null);
        main.findViewById(R.id.addButton).performClick();
        // Builds the form from the intent the add button started.
        return Robolectric.buildActivity(AddHomeworkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The camera refused, the picker's answer: the file given; returns once its attachment row has ended its work. */
    static void pickFile(AddHomeworkActivity add, java.io.File file) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        add.findViewById(R.id.addImageBtn).performClick();
        // Delivers the result of request code 2 by calling the callback directly, with the camera
        // permission denied.
        add.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
        androidx.recyclerview.widget.RecyclerView list = add.findViewById(R.id.images);
        // Waits until exactly one attachment row exists and its progress view is `GONE`.
        SignedIn.await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.progress).getVisibility() == android.view.View.GONE ? true : null);
    }

    /** The phone's media store, as far as the picker's camera entry asks it: its capture file given a content address. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the method and its arguments, and answers every call with the same content URI
         * under `EXTRA_STREAM`.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Every other operation does nothing and returns null or 0.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Searches depth first and returns the first `ListView` found, or null if the tree holds none.
     */
    static android.widget.ListView listIn(android.view.View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
