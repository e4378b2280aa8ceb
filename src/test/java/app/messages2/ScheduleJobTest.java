/*
 * Exercises the timetable screen opened from the main screen: browsing to the next week, picking a
 * term in another year, printing the shown week to a PDF in the cache directory, exporting lessons
 * to the phone calendar, and recovering from an expired session. Each test waits until the
 * schedule list has rows and the progress bar is gone before acting. printColoredFullSize and
 * export click a toolbar button and answer the list dialogs that follow with pick, then wait for
 * their output. monday turns the week header back into a date, so weeks compare correctly whatever
 * today is.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 31: the week timetable from the main screen's "schedule" task: browse weeks, print the week. */
@RunWith(AppRunner.class)
public class ScheduleJobTest {

    @Test
    public void studentBrowsesToNextWeekAndPrintsIt() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient activity = MainScreen.open("schedule");
            RecyclerView days = activity.findViewById(R.id.scheduleView);
            TextView week = activity.findViewById(R.id.weekNumber);
            // Rows present and the progress bar hidden together mean the header and the list
            // belong to the same fetched week.
            MainScreen.await(() -> days.getChildCount() > 0 && activity.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() == View.GONE ? days : null);
            // "Week 51 (14.12 – 20.12)": the shown week depends on today (a week with no lessons left moves on by itself).
            LocalDate shown = monday(week.getText().toString());

            activity.findViewById(R.id.nextWeek).performClick();
            // Waits for the header's Monday to be exactly seven days later and for the new week's
            // rows. Comparing dates instead of header text also works across a month or year
            // boundary.
            MainScreen.await(() -> monday(week.getText().toString()).equals(shown.plusDays(7)) && days.getChildCount() > 0 ? week : null);
            assertTrue(text(days), text(days).contains("Mathematics 7A"));

            String body = printColoredFullSize(activity);
            // The printed file must begin with the %PDF signature and carry the title line with
            // the shown week's Monday as day.month.year.
            assertTrue(body, body.startsWith("%PDF") && body.contains("Nieminen Eero - week of " + shown.plusDays(7).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
            MainScreen.check();
        }
    }

    @Test
    public void aTermInAnotherYearShowsAndPrintsItsOwnWeek() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient activity = MainScreen.open("schedule");
            RecyclerView days = activity.findViewById(R.id.scheduleView);
            TextView week = activity.findViewById(R.id.weekNumber);
            MainScreen.await(() -> days.getChildCount() > 0 && activity.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() == View.GONE ? days : null);
            // The stand-in's terms: autumn 2026 (from 12.8.2026) and spring 2027 (from 7.1.2027); the one in a year other than this one.
            boolean spring = LocalDate.now().getYear() != 2027;
            // The expected Monday is the one of the week in which the chosen term begins, which
            // the header should show once that term is picked.
            LocalDate monday = spring ? LocalDate.of(2027, 1, 4) : LocalDate.of(2026, 8, 10);
            RecyclerView terms = activity.findViewById(R.id.termsList);
            // clickable looks for the term's row by its label; await repeats until the list has
            // one.
            MainScreen.await(() -> MainScreen.clickable(terms, spring ? "Spring term" : "Autumn term")).performClick();
            DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd.MM");
            // The header gives the range from Monday to Sunday as (dd.MM – dd.MM), so plusDays(6)
            // gives the closing day.
            MainScreen.await(() -> week.getText().toString().contains("(" + monday.format(dm) + " – " + monday.plusDays(6).format(dm) + ")") ? week : null);

            String body = printColoredFullSize(activity);
            assertTrue(body, body.contains("week of " + monday.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
            MainScreen.check();
        }
    }

    /** Prints the shown week, colored and full size, and returns the PDF's text. */
    private static String printColoredFullSize(WilmaClient activity) throws Exception {
        activity.findViewById(R.id.printSchedule).performClick();
        pick(1);   // colored
        pick(1);   // full size
        // Waits for exactly one non-empty file with the schedule prefix. A zero length means the
        // writer hasn't finished, and a second file would make the choice unclear.
        File pdf = MainScreen.await(() -> {
            File[] files = activity.getCacheDir().listFiles((d, n) -> n.startsWith("alrara-schedule-"));
            return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
        });
        // ISO-8859-1 maps every byte to one char, so binary PDF content never fails to decode and
        // its plain-text parts stay searchable.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void studentExportsTheScheduleToAPhoneCalendar() throws Exception {
        // Registers the calendar provider under the com.android.calendar authority and grants
        // write permission before signing in, so the export has a calendar to find and its
        // permission check passes.
        stubs.server.CalendarProviderStandIn calendar = org.robolectric.Robolectric.setupContentProvider(stubs.server.CalendarProviderStandIn.class, "com.android.calendar");
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_CALENDAR);
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // The backend address as developer tools set it.
            s.useBackend();
            WilmaClient activity = MainScreen.open("schedule");
            RecyclerView days = activity.findViewById(R.id.scheduleView);
            MainScreen.await(() -> days.getChildCount() > 0 && activity.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() == View.GONE ? days : null);
            int lessons = export(activity, calendar);
            // At least one written event must carry the subject with its code as title, the room
            // as location, and a description starting with the teachers and ending with the
            // wpluslesson_1.0 text.
            assertTrue(String.valueOf(calendar.events), calendar.events.stream().anyMatch(e -> "Mathematics 7A (MA7A)".equals(e.get("title")) && "A101".equals(e.get("eventLocation"))
                    && String.valueOf(e.get("description")).startsWith("Teachers: Virtanen Anna\n") && String.valueOf(e.get("description")).endsWith("wpluslesson_1.0")));
            // Exporting again replaces the lessons written before instead of adding them twice; the user's own events stay.
            calendar.events.add(new java.util.HashMap<>(java.util.Map.of("_id", 999L, "calendar_id", 1L, "title", "Dentist")));
            // The second export must leave as many lessons as the first. For example, with 12
            // events after the first export, the added event makes 13, the second export must also
            // return 13, and 13 - 1 equals 12.
            assertEquals(lessons, export(activity, calendar) - 1);
            assertTrue(calendar.events.stream().anyMatch(e -> "Dentist".equals(e.get("title"))));
            MainScreen.check();
        }
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheWeekStillShows() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // The session stored before expiry; it must differ afterwards, which shows that a new
            // sign-in took place.
            String before = s.session();
            s.server.expireSessions();
            WilmaClient activity = MainScreen.open("schedule");
            RecyclerView days = activity.findViewById(R.id.scheduleView);
            MainScreen.await(() -> days.getChildCount() > 0 && activity.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() == View.GONE ? days : null);
            // Any of the three subjects is accepted, because which lessons fall in the shown week
            // depends on today.
            assertTrue(text(days), text(days).contains("Mathematics 7A") || text(days).contains("Finnish 7A") || text(days).contains("Physical education 7A"));
            assertTrue("a new session is stored", !before.equals(s.session()));
            assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
            MainScreen.check();
        }
    }

    /** Exports the schedule to the calendar "Personal" and returns the events it then holds, once the progress sheet is gone. */
    static int export(WilmaClient activity, stubs.server.CalendarProviderStandIn calendar) {
        activity.findViewById(R.id.addToCalendar).performClick();
        pick(0);   // "Personal - me@phone.example"
        // The progress dialog is the one shown right after the calendar is picked. It is captured
        // before waiting so that later dialogs can't take its place.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Returning null while the dialog still shows keeps await polling until the export closes
        // it.
        MainScreen.await(() -> progress.isShowing() ? null : progress);
        return calendar.events.size();
    }

    /** The Monday of the week header's "(dd.MM – ...)", in the year around today. */
    static LocalDate monday(String header) {
        // The regex keeps only the two numbers after the opening parenthesis, separated by a
        // space, so dm[0] is the day and dm[1] the month.
        String[] dm = header.replaceAll("^.*\\((\\d+)\\.(\\d+).*$", "$1 $2").split(" ");
        LocalDate d = LocalDate.of(LocalDate.now().getYear(), Integer.parseInt(dm[1]), Integer.parseInt(dm[0]));
        // The header has no year. This year's date moves back a year when it lies more than six
        // months ahead, and forward a year when it lies more than six months behind; a December
        // header read in January thus lands in the previous year.
        return d.isAfter(LocalDate.now().plusMonths(6)) ? d.minusYears(1) : d.isBefore(LocalDate.now().minusMonths(6)) ? d.plusYears(1) : d;
    }

    /** Picks item i of the list dialog on top. */
    static void pick(int i) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The position is passed as both position and id, as a real tap on the list would do. The
        // looper is then idled so whatever the choice triggers runs before the next pick.
        dialog.getListView().performItemClick(null, i, i);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static String text(View v) {
        // A TextView yields its text and a newline. Groups recurse depth first, and any other view
        // adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
