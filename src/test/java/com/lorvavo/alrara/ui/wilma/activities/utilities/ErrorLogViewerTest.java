/*
 * Robolectric tests of the error-log list and content screens for the signed-in account. putLog
 * writes logs straight into the store's layout as JSON files: the directory name is the Base64 of
 * the account name, the profile's primus id and its type, and the file name is the Base64 of the
 * log id. The logs are written before the activity's setup so its first load finds them. The main
 * test walks through date order, opening a log, the mail intent, deleting one log (seen after
 * resume) and deleting all; the second test checks that the content viewer closes with no log to
 * show.
 */
package com.lorvavo.alrara.ui.wilma.activities.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.ChildProfile;
import com.lorvavo.alrara.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import testing.AppRunner;
import testing.SignedIn;

/** Job 73: the error log of the signed-in account: list newest first, view, mail, delete one, delete all. */
@RunWith(AppRunner.class)
public class ErrorLogViewerTest {

    private static String b64(String s) {
        // URL_SAFE with no padding and no wrapping gives names without '/', '=' or line breaks, so
        // they work as file names.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** A log as the store keeps it: filesDir/errorlogs/&lt;owner&gt;/&lt;id&gt;.json. */
    private static File putLog(Activity context, SignedIn s, String id, String name, long time, String text) throws Exception {
        ChildProfile p = s.repo.getMergedCurrentProfile();
        // The owner key is the account name, primus id and profile type joined by underscores
        // before encoding.
        File dir = new File(context.getFilesDir(), "errorlogs/" + b64(s.account.name + "_" + p.getPrimusId() + "_" + p.getType()));
        dir.mkdirs();
        File file = new File(dir, b64(id) + ".json");
        // The values go into the JSON as written, so the test strings contain no quotes or
        // backslashes.
        Files.writeString(file.toPath(), "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"date\":" + time + ",\"text\":\"" + text + "\"}");
        return file;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.loglist);
        // A MeasureSpec of 0 is UNSPECIFIED, so the list measures to its content before being laid
        // out at 480 by 800.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void logsAreListedNewestFirstViewedMailedAndDeleted() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            ActivityController<ErrorLogViewer> controller = Robolectric.buildActivity(ErrorLogViewer.class);
            // get without setup gives the activity as a Context for getFilesDir before its
            // onCreate runs.
            ErrorLogViewer viewer = controller.get();
            File older = putLog(viewer, s, "log-1", "notif_error", 1_000_000L, "older failure");
            putLog(viewer, s, "log-2", "notif_exception", 2_000_000L, "newer failure");
            // setup runs after both files exist, so the first load lists two logs.
            controller.setup();

            RecyclerView list = list(viewer);
            assertEquals(2, list.getAdapter().getItemCount());
            View first = list.getChildAt(0);
            // Newest first: date 2,000,000 sorts above 1,000,000, so log-2 is row 0.
            assertEquals("log-2", ((TextView) first.findViewById(R.id.logid)).getText().toString());

            // Row 1 is the older log-1, which the content screen must show.
            list.getChildAt(1).performClick();
            Intent open = shadowOf(viewer).getNextStartedActivity();
            Activity content = Robolectric.buildActivity(ErrorLogContentViewer.class, open).setup().get();
            assertEquals("older failure", ((TextView) content.findViewById(R.id.content)).getText().toString());

            content.findViewById(R.id.send).performClick();
            Uri mail = shadowOf(content).getNextStartedActivity().getData();
            assertTrue(mail.getSchemeSpecificPart().startsWith("logs@support.example?"));
            // The mail body carries ID, Name and Timestamp lines, with the timestamp as the raw
            // number 1000000.
            assertTrue(mail.getSchemeSpecificPart().contains("ID: log-1\nName: notif_error\nTimestamp: 1000000"));

            content.findViewById(R.id.delete).performClick();
            // The confirm button in this dialog is buttonClose.
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
            assertTrue(content.isFinishing());
            // Deleting one log removes its file from disk and closes the content screen.
            assertFalse(older.exists());

            // The list reloads on resume, so only the remaining log is counted.
            controller.pause().resume();
            assertEquals(1, list(viewer).getAdapter().getItemCount());

            viewer.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall));
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
            // The same list reference is read without laying it out again: the adapter count is 0
            // and the empty view shows.
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, viewer.findViewById(R.id.emptyView).getVisibility());
        }
    }

    @Test
    public void theContentViewerClosesWithoutALog() {
        // Built with no intent extras and no signed-in session, the content viewer finishes at
        // once.
        Activity content = Robolectric.buildActivity(ErrorLogContentViewer.class).setup().get();
        assertTrue(content.isFinishing());
    }
}
