/*
 * Opens the main screen on its schedule tab and taps a lesson card. LessonDialog is then built
 * from the intent the tap recorded, because Robolectric does not start it by itself. The first
 * test checks the lesson name and the text of the first pager pages. The second checks that each
 * of the four tabs was created from its page's icon resource. MainScreen.await does the waiting,
 * polling until a lookup returns non-null.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 32: a lesson tapped in the week timetable opens with its course's exams, diary, homework and observations. */
@RunWith(AppRunner.class)
public class LessonDialogJobTest {

    @Test
    public void lessonFromTheTimetableShowsItsCoursesExamsAndDiary() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("schedule");
            RecyclerView days = main.findViewById(R.id.scheduleView);
            // The schedule fills in after loading, so the card is waited for by its text rather
            // than looked up at once.
            View card = MainScreen.await(() -> MainScreen.clickable(days, "Mathematics 7A"));
            card.performClick();
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            // Only the target class of the recorded intent is checked. The dialog is then built
            // from that same intent so its extras reach it.
            assertEquals(LessonDialog.class.getName(), started.getComponent().getClassName());

            LessonDialog dialog = Robolectric.buildActivity(LessonDialog.class, started).setup().get();
            assertEquals("Mathematics 7A", ((TextView) dialog.findViewById(R.id.lessonName)).getText().toString());
            ViewPager2 pages = dialog.findViewById(R.id.viewPager);
            // The first pages: the course's coming exam, then its observations by day (the pager keeps the next page ready).
            String shown = MainScreen.await(() -> MainScreen.text(pages).contains("Absence, unexcused") ? MainScreen.text(pages) : null);
            // Fields appear joined by newlines in view order. The exam date comes from
            // MainScreen.day(4) rather than a fixed string.
            assertTrue(shown, shown.contains("Equations\nChapter 5, bring a calculator.\n" + MainScreen.day(4) + "\nVirtanen Anna"));
            assertTrue(shown, shown.contains("08.12.2026\nAbsence, unexcused\nVirtanen Anna, MA7A\n08:15"));
            MainScreen.check();
        }
    }

    @Test
    public void eachTabCarriesTheIconOfItsPage() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("schedule");
            RecyclerView days = main.findViewById(R.id.scheduleView);
            MainScreen.await(() -> MainScreen.clickable(days, "Mathematics 7A")).performClick();
            LessonDialog dialog = Robolectric.buildActivity(LessonDialog.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            TabLayout tabs = dialog.findViewById(R.id.tabLayout);
            // pages: exams, observations by day, homework, diary entries
            int[] icons = {R.drawable.ic_exams, R.drawable.ic_observations, R.drawable.ic_wilma_homework, R.drawable.ic_diary};
            // The tab count must match exactly, so adding or removing a page breaks this test.
            assertEquals(icons.length, tabs.getTabCount());
            for (int i = 0; i < icons.length; i++) {
                // getCreatedFromResId gives the drawable resource each tab icon was made from. The
                // message names the tab index on failure.
                assertEquals("tab " + i, icons[i], Shadows.shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            }
        }
    }
}
