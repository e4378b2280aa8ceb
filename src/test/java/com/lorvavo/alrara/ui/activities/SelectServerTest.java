/*
 * Drives the server-picking screen under Robolectric against the StandIn rule's server, which
 * lists three schools. Two tests use the list: one filters it with the toolbar search and taps the
 * single match, and the other stops the server to reach the error panel, then restarts it on the
 * same port for the retry. Two tests use the custom-address sheet that openSheet opens: a bare
 * host is sent on as https, while http and other schemes are refused with a field error. Every
 * test builds a fresh activity and ends by reading the intent of the next started activity.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/** Job 4: pick a school server from the list (with search) or type a custom address. */
@RunWith(AppRunner.class)
public class SelectServerTest {
    @Rule public final StandIn standIn = new StandIn(); // the server list comes from the backend

    @Test
    public void searchAndPickAServerOpensItsSignIn() {
        WilmaSelectServerActivity activity = Robolectric.buildActivity(WilmaSelectServerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WilmaSelectServerActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.serversView);
        // The list loads in the background, so the test polls until three rows are bound.
        // Searching before that would filter an empty list.
        SignedIn.await(() -> list.getChildCount() == 3 ? list : null); // the schools the backend lists
        SearchView search = search(activity);
        search.setQuery("Nowhere", false);
        // Idling the main looper lets the filter run and the empty-state view update before its
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noServers).getVisibility());
        search.setQuery("Comprehensive", false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.noServers).getVisibility());
        // Only one school matches this query, so row 0 is the match that is clicked below.
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicLoginActivity.class.getName(), next.getComponent().getClassName());
        // The chosen server's address is passed on with a trailing slash added to the base.
        assertEquals(standIn.base + "/", next.getStringExtra("serverurl"));
        assertEquals(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.serverName)).getText().toString(), next.getStringExtra("name"));
    }

    @Test
    public void aCustomAddressWithoutSchemeOpensSignInOverHttps() {
        WilmaSelectServerActivity activity = Robolectric.buildActivity(WilmaSelectServerActivity.class).setup().get();
        Dialog sheet = openSheet(activity);
        String typed = standIn.base.substring("http://".length());
        ((EditText) sheet.findViewById(R.id.urlWriter)).setText(typed);
        sheet.findViewById(R.id.buttonDone).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BasicLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://" + typed, next.getStringExtra("serverurl"));
        // A typed address carries no name extra, and the sheet closes once it accepts the address.
        assertFalse(next.hasExtra("name"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void aPlainHttpAddressIsRefusedOnTheField() {
        WilmaSelectServerActivity activity = Robolectric.buildActivity(WilmaSelectServerActivity.class).setup().get();
        Dialog sheet = openSheet(activity);
        EditText url = sheet.findViewById(R.id.urlWriter);
        url.setText(standIn.base);
        sheet.findViewById(R.id.buttonDone).performClick();
        assertEquals(activity.getString(R.string.invalid_custom_url_https), url.getError().toString());
        url.setText("ftp://" + standIn.base.substring("http://".length()));
        sheet.findViewById(R.id.buttonDone).performClick();
        assertEquals(activity.getString(R.string.invalid_custom_url), url.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnreachableListShowsTheErrorPanelAndTryAgainLoadsIt() throws Exception {
        int port = Integer.parseInt(standIn.base.substring(standIn.base.lastIndexOf(':') + 1));
        standIn.server.stop();
        WilmaSelectServerActivity activity = Robolectric.buildActivity(WilmaSelectServerActivity.class).setup().get();
        View panel = activity.findViewById(R.id.errorLayout);
        // The failed load is reported in the background, so the test polls for the panel and then
        // checks that the progress bar was hidden.
        SignedIn.await(() -> panel.getVisibility() == View.VISIBLE ? panel : null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        standIn.server.start(port);
        activity.findViewById(R.id.button_tryagain).performClick();
        RecyclerView list = activity.findViewById(R.id.serversView);
        SignedIn.await(() -> list.getChildCount() == 3 ? list : null);
        // Once the retry has filled the three rows, the error panel must be gone again.
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Taps addCustom and idles so the fragment transaction commits. It then returns the Dialog of
     * the first DialogFragment in the fragment manager; get() throws NoSuchElementException if no
     * sheet is showing.
     */
    private static Dialog openSheet(WilmaSelectServerActivity activity) {
        activity.findViewById(R.id.addCustom).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        return sheet.getDialog();
    }

    /**
     * Expands the messages_search item before reading its action view, because the tests type into
     * the expanded SearchView.
     */
    private static SearchView search(WilmaSelectServerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.messages_search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.messages_search).getActionView();
    }
}
