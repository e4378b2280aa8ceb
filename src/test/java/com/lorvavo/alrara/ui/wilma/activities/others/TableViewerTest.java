package com.lorvavo.alrara.ui.wilma.activities.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import testing.AppRunner;

/** Job 30: a message's table opens full-screen, as a tap on the table link in a message opens it. */
@RunWith(AppRunner.class)
public class TableViewerTest {

    @Test
    public void tableFromAMessageShowsInTheWebViewUnderItsSender() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TableViewer.class)
                .putExtra("table", "<table><tr><td>Mon</td><td>P&auml;iv&auml;n tunti: Maths</td></tr></table>")
                .putExtra("name", "Virtanen Anna");
        TableViewer viewer = Robolectric.buildActivity(TableViewer.class, open).setup().get();

        assertEquals("Virtanen Anna", String.valueOf(((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle()));
        ShadowWebView.LoadData shown = Shadows.shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadData();
        assertEquals("base64", shown.encoding);
        String page = new String(Base64.decode(shown.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<td>Päivän tunti: Maths</td>"));
        assertTrue("light theme draws black cell borders: " + page, page.contains("td {white-space:nowrap; border:1px solid black"));
    }

    @Test
    public void withoutATableTheScreenCloses() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TableViewer.class).putExtra("name", "Virtanen Anna");
        assertTrue(Robolectric.buildActivity(TableViewer.class, open).setup().get().isFinishing());
    }
}
