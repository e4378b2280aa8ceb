/*
 * Signs in as a student, opens the main screen's observations task and checks the rendered text:
 * first the category summary (name, count and percentage for each kind), then the observations
 * grouped by day, newest first.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 35: observations by day with category counts, from the main screen's "observations" task. */
@RunWith(AppRunner.class)
public class ObservationsJobTest {

    @Test
    public void studentSeesObservationsByDayWithCounts() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("observations");
            View root = MainScreen.fragment(main).getView();
            String shown;
            // Polls until the fragment's text mentions the praise category, which marks the list
            // as loaded. On timeout the whole window's text is printed and the failure rethrown,
            // so the log shows what was on screen instead.
            try { shown = MainScreen.await(() -> MainScreen.text(root).contains("Praise") ? MainScreen.text(root) : null); }
            catch (AssertionError e) { System.out.println("DUMP " + MainScreen.text(main.getWindow().getDecorView())); throw e; }
            // Category counts (each kind's share), then the days, newest first.
            assertTrue(shown, shown.contains("Absence, unexcused\n1\n50%\nPraise\n1\n50%\n11.12.2026\nPraise\nKorhonen Mikko, AI7A\n10:00"));
            MainScreen.check();
        }
    }
}
