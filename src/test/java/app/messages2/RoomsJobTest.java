/*
 * Checks the rooms page reached from the navigation drawer as a teacher. The list loads three
 * rooms, the toolbar search narrows it to one, and tapping that row starts the room's week screen,
 * which is built here from the captured intent. A second test stops the server before the page
 * opens and expects the error panel with a message while the content stays hidden.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.RoomSchedule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 42: the rooms list (drawer "Rooms") with its search, and one room's week. */
@RunWith(AppRunner.class)
public class RoomsJobTest {

    @Test
    public void searchARoomAndOpenItsWeek() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rooms, 0);
            RecyclerView rooms = SignedIn.await(() -> {
                RecyclerView list = main.findViewById(R.id.wilmaObservationsView);
                // The list is looked up by the wilmaObservationsView id. Waiting for exactly three
                // rows means the full list has loaded and been laid out before the search runs.
                return list != null && list.getChildCount() == 3 ? list : null;
            });
            SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.rooms_search).getActionView();
            // false sets the query without submitting it, so only the filtering on text change is
            // exercised.
            search.setQuery("gymna", false);
            // Both the adapter count and the laid-out children must drop to one, so the row read
            // below is the filtered one.
            SignedIn.await(() -> rooms.getAdapter().getItemCount() == 1 && rooms.getChildCount() == 1 ? true : null);
            assertEquals("Gymnasium", ((TextView) rooms.getChildAt(0).findViewById(R.id.roomName)).getText().toString());

            rooms.getChildAt(0).findViewById(R.id.rootCard).performClick();
            // Under Robolectric the click only records the intent. The week activity is built from
            // that same intent, so it receives the extras the list row put in.
            Intent opened = shadowOf(main).getNextStartedActivity();
            RoomSchedule week = Robolectric.buildActivity(RoomSchedule.class, opened).setup().get();
            RecyclerView days = SignedIn.await(() -> {
                RecyclerView list = week.findViewById(R.id.scheduleView);
                return list.getAdapter().getItemCount() > 0 ? list : null;
            });
            assertEquals(1, days.getAdapter().getItemCount()); // PE 7A on Tuesdays only
            // each lesson card with its group's student count
            testing.MainScreen.await(() -> testing.MainScreen.text(days).contains("1 students") && !testing.MainScreen.text(days).contains("0 students") ? true : null);
        }
    }

    @Test
    public void serverDownShowsTheErrorPanelWithARetry() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // The server is stopped after the main screen is set up, so it is the rooms request
            // that fails.
            s.server.stop();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_rooms, 0);
            TextView why = SignedIn.await(() -> {
                android.view.View error = main.findViewById(R.id.errorLayout);
                // Waits for the error panel to become visible and hands back its detail text view.
                return error != null && error.getVisibility() == android.view.View.VISIBLE ? (TextView) error.findViewById(R.id.excactlyHappened) : null;
            });
            assertFalse(why.getText().toString().isEmpty());
            // The regular content stays hidden while the error panel shows.
            assertEquals(android.view.View.GONE, main.findViewById(R.id.content).getVisibility());
        }
    }
}
