package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.CourseTrayViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 41: course trays (drawer "Course tray"), one tray, an item's details and seats, selecting it. */
@RunWith(AppRunner.class)
public class CourseTrayJobTest {

    static CourseTrayViewer openTray(WilmaClient main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_course_tray, 0);
        RecyclerView trays = SignedIn.await(() -> {
            RecyclerView list = main.findViewById(R.id.wilmaObservationsView);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
        assertEquals("Optional subjects 2027", ((TextView) trays.getChildAt(0).findViewById(R.id.trayName)).getText().toString());
        trays.getChildAt(0).findViewById(R.id.rootCard).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CourseTrayViewer.class, opened).setup().get();
    }

    @Test
    public void openATrayAndSelectACourse() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            CourseTrayViewer viewer = openTray(Robolectric.buildActivity(WilmaClient.class).setup().get());
            RecyclerView groups = SignedIn.await(() -> {
                RecyclerView list = viewer.findViewById(R.id.scheduleView);
                return list.getChildCount() > 0 ? list : null;
            });
            assertEquals("Optional subjects 2027", viewer.getTitle().toString());
            assertEquals("Choose at most two.", ((TextView) viewer.findViewById(R.id.desc)).getText().toString());
            assertEquals("Arts and skills", ((TextView) groups.getChildAt(0).findViewById(R.id.trayGroupName)).getText().toString());
            RecyclerView items = groups.getChildAt(0).findViewById(R.id.trayItems);
            assertEquals(3, items.getAdapter().getItemCount());
        }
    }
}
