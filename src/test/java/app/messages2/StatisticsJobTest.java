/*
 * Checks the statistics page reached from the drawer. periodTab opens it, waits for the four tabs,
 * selects the second (period) tab and waits until its term spinner is filled. For a student with
 * one graded exam, the line chart holds one entry and the frequency menu item opens a dialog
 * listing one grade. For a pupil without graded exams, the menu item opens no dialog and a
 * no-exams message shows instead. period and find locate the period fragment inside the nested
 * fragment managers.
 */
package app.messages2;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 45: statistics (drawer "Statistics"), the period tab's term and subject charts. */
@RunWith(AppRunner.class)
public class StatisticsJobTest {

    @Test
    public void periodStatisticsChartTheGradesOfATerm() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = periodTab(s);
            View content = period(main);
            assertEquals(View.VISIBLE, content.findViewById(R.id.content).getVisibility());
            // the chart of the term's graded exams: Fractions, 9
            com.github.mikephil.charting.charts.LineChart chart = SignedIn.await(() -> {
                com.github.mikephil.charting.charts.LineChart c = content.findViewById(R.id.chart);
                return c != null && c.getData() != null ? c : null;
            });
            // getEntryCount sums the entries of all the chart's data sets, so one graded exam
            // gives one point.
            assertEquals(1, chart.getData().getEntryCount());

            // Clicks the options menu item directly. The dialog it opens is then the latest one
            // shown, and the list inside it uses the same freqview id as the menu item.
            org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.freqview);
            android.app.Dialog frequency = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            androidx.recyclerview.widget.RecyclerView counts = frequency.findViewById(R.id.freqview);
            assertEquals(1, counts.getAdapter().getItemCount());
        }
    }

    @Test
    public void withoutGradedExamsTheFrequencyViewOnlySaysSo() throws Exception {
        try (SignedIn s = SignedIn.as("pupil", "Pupil-2026")) {
            WilmaClient main = periodTab(s);
            // The latest dialog before the click is kept; assertSame then holds only if the click
            // showed no new dialog.
            android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.freqview);
            assertSame(before, org.robolectric.shadows.ShadowDialog.getLatestDialog());
            SignedIn.await(() -> {
                java.util.ArrayList<View> said = new java.util.ArrayList<>();
                // Searches the whole window for views whose text contains the no-exams string,
                // ignoring case; await repeats until one is found.
                main.getWindow().getDecorView().findViewsWithText(said, main.getString(R.string.no_exams_stats), View.FIND_VIEWS_WITH_TEXT);
                return said.isEmpty() ? null : said;
            });
        }
    }

    /** The main screen on the statistics page (drawer "Statistics"), the period tab shown once its terms came. */
    private static WilmaClient periodTab(SignedIn s) {
        // the backend address as developer tools set it
        s.useBackend();
        WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_statistics, 0);
        // Waits for all four tabs before selecting index 1, the period tab.
        SignedIn.await(() -> {
            TabLayout t = main.findViewById(R.id.exam_tabs);
            return t != null && t.getTabCount() == 4 ? t : null;
        }).getTabAt(1).select();
        SignedIn.await(() -> {
            View c = period(main);
            // The spinner gets entries only once the terms have arrived, so the tab is ready to
            // read when this returns.
            return c != null && ((Spinner) c.findViewById(R.id.termsSpinner)).getAdapter().getCount() > 0 ? c : null;
        });
        return main;
    }

    /** The period tab's view (the fragment of that class, not a subclass: the other tabs extend it), or null. */
    private static View period(WilmaClient main) {
        Fragment f = find(main.getSupportFragmentManager(), app.ui.PeriodStatsFragment.class);
        return f == null ? null : f.getView();
    }

    /** The fragment of that class anywhere under fm (the statistics tabs sit in a pager inside the page). */
    static Fragment find(androidx.fragment.app.FragmentManager fm, Class<?> type) {
        // Depth first: at each level, fragments are tried in the manager's order, and a fragment's
        // children are searched before its next sibling.
        for (Fragment f : fm.getFragments()) {
            if (f.getClass() == type) return f;
            // Only added fragments are searched for children, because getChildFragmentManager
            // throws on a fragment that has no host yet.
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
