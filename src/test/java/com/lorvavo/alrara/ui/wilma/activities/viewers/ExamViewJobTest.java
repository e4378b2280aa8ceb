/*
 * Drives the exam viewer end to end under Robolectric. A signed-in student opens the exams screen
 * and taps a coming exam card. ExamViewActivity is then built from the intent the main screen
 * recorded, because Robolectric records started activities instead of launching them. The print
 * and calendar menu items are clicked, and their effects are checked in the cache directory and in
 * a CalendarProviderStandIn registered for the calendar authority. The comingExam helper needs
 * MainScreen.open to have run first, so that the fragment's view exists.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.CalendarProviderStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 34: an exam tapped in the exams screen, printed as a PDF and put in the phone's calendar. */
@RunWith(AppRunner.class)
public class ExamViewJobTest {

    @Test
    public void examFromTheListIsPrintedAndAddedToTheCalendar() throws Exception {
        // Registering the provider under the calendar authority before any activity runs lets the
        // app's calendar inserts resolve to it and land in calendar.events.
        CalendarProviderStandIn calendar = Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        // Both permissions are granted up front, so the calendar item can write at once; the
        // second test leaves them out to reach the permission request path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("exams");
            comingExam(main, "Equations").performClick();
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            ExamViewActivity exam = Robolectric.buildActivity(ExamViewActivity.class, started).setup().get();
            // Collapsing runs of newlines lets the expected block use single separators, whatever
            // empty views sit between the fields.
            String shown = MainScreen.text(exam.getWindow().getDecorView()).replaceAll("\n+", "\n");
            // Passing shown as the message prints the whole screen text when the check fails; the
            // date part comes from MainScreen.day(4) rather than a fixed string.
            assertTrue(shown, shown.contains("Equations\nChapter 5, bring a calculator.\nMA7A Mathematics 7A\nVirtanen Anna\n" + MainScreen.day(4)));

            Shadows.shadowOf(exam).clickMenuItem(R.id.print);
            // Printing finishes asynchronously, so the cache directory is polled: the lambda
            // returns null while there is no match, more than one match or an empty file, and
            // returns the file once exactly one non-empty match exists.
            File pdf = MainScreen.await(() -> {
                File[] files = exam.getCacheDir().listFiles((d, n) -> n.startsWith("alrara-exam-") && n.endsWith(".pdf"));
                return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
            });
            // ISO-8859-1 maps every byte to one char, so binary PDF content decodes without error
            // and only the leading header is compared.
            assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));

            Shadows.shadowOf(exam).clickMenuItem(R.id.calendar);
            AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
            // The calendar item opens a chooser dialog, and row 0 picks its first entry.
            pick.getListView().performItemClick(null, 0, 0);
            // Idling the main looper runs the posted insert before the provider's events are
            // counted.
            ShadowLooper.idleMainLooper();
            assertEquals(1, calendar.events.size());
            Map<String, Object> event = calendar.events.get(0);
            assertEquals("Exam: Equations Mathematics 7A (MA7A)", event.get("title"));
            assertEquals("Chapter 5, bring a calculator.", event.get("description"));
            assertEquals(1L, ((Number) event.get("calendar_id")).longValue());
            MainScreen.check();
        }
    }

    @Test
    public void withoutCalendarPermissionNothingIsWritten() throws Exception {
        CalendarProviderStandIn calendar = Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("exams");
            comingExam(main, "Equations").performClick();
            ExamViewActivity exam = Robolectric.buildActivity(ExamViewActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
            Shadows.shadowOf(exam).clickMenuItem(R.id.calendar);
            // The app asks for the calendar permissions; the user refuses.
            String[] asked = Shadows.shadowOf(exam).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.WRITE_CALENDAR, asked[0]);
            // With no real permission prompt in Robolectric, the result is delivered directly:
            // request code 534 and both grants denied.
            exam.onRequestPermissionsResult(534, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            // The refusal must show the permission error text on screen and leave the provider
            // with no events.
            assertTrue(MainScreen.text(exam.getWindow().getDecorView()).contains(exam.getString(R.string.wilma_calendar_permission_error)));
            assertEquals(0, calendar.events.size());
            MainScreen.check();
        }
    }

    /** The card of a coming exam on the "Upcoming exams" tab (chosen again while a later load of the exams selects the remembered tab). */
    static View comingExam(WilmaClient main, String name) {
        View root = MainScreen.fragment(main).getView();
        com.google.android.material.tabs.TabLayout tabs = root.findViewById(R.id.tabLayout);
        return MainScreen.await(() -> {
            // Tab selection and the card search sit inside the same await lambda, so every retry
            // forces tab 0 again before looking; a null from clickable keeps await polling.
            if (tabs.getSelectedTabPosition() != 0) tabs.getTabAt(0).select();
            return MainScreen.clickable(root, name);
        });
    }
}
