/*
 * Follows a table out of a message. The student opens a thread from the list and taps the table
 * span in its body, and TableViewer is built from the intent that tap started. The test then
 * checks the viewer's toolbar subtitle and the page handed to its WebView. A second test shows
 * that the screen closes at once when its intent carries no table.
 */
package com.lorvavo.alrara.ui.wilma.activities.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageThreadJobTest;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.sufficientlysecure.htmltextview.ClickableTableSpan;

import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 30: a message's table opens full-screen from the table link in the message's thread. */
@RunWith(AppRunner.class)
public class TableViewerTest {

    @Test
    public void tableFromAMessageShowsInTheWebViewUnderItsSender() throws Exception {
        AndroidKeyStoreStandIn.install(); // the viewer makes the student's keys first
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessageViewer thread = MessageThreadJobTest.openFromList(s, "Unread", 1001);
            // The body view may not exist until the thread is bound, so the test waits for it; its
            // text is a Spanned that carries the clickable table span.
            TextView body = SignedIn.await(() -> thread.findViewById(R.id.shortMessageBody));
            Spanned text = (Spanned) body.getText();
            text.getSpans(0, text.length(), ClickableTableSpan.class)[0].onClick(body);
            TableViewer viewer = Robolectric.buildActivity(TableViewer.class, Shadows.shadowOf(thread).getNextStartedActivity()).setup().get();

            assertEquals("Virtanen Anna (VIA)", String.valueOf(((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle()));
            // Robolectric records the last loadData call. The page arrives base64-encoded and is
            // decoded as UTF-8, so the en dash in the time range compares correctly.
            ShadowWebView.LoadData shown = Shadows.shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadData();
            assertEquals("base64", shown.encoding);
            String page = new String(Base64.decode(shown.data, Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<td>Word problems</td><td>10:15–11:00</td>"));
            assertTrue("light theme draws black cell borders: " + page, page.contains("td {white-space:nowrap; border:1px solid black"));
        }
    }

    @Test
    public void withoutATableTheScreenCloses() {
        // The intent carries a name but no table, so the viewer finishes during setup.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TableViewer.class).putExtra("name", "Virtanen Anna");
        assertTrue(Robolectric.buildActivity(TableViewer.class, open).setup().get().isFinishing());
    }
}
