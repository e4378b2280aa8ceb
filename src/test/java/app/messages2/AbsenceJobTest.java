/*
 * Drives the absence menu end to end under Robolectric. A signed-in account is first prepared in
 * the repository. The main screen then opens on observations, and its menu item opens
 * AbsenceAdderDialog as a child fragment. The test waits on view visibility before it reads or
 * fills the form. The guardian case then reads the school server's report page over HTTP in the
 * same session to confirm what was stored, while the student case only checks the refusal state.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 37: a guardian reports a child's absence from the observations screen's absence menu. */
@RunWith(AppRunner.class)
public class AbsenceJobTest {

    @Test
    public void parentReportsTodaysAbsenceOfAChild() throws Exception {
        try (SignedIn s = SignedIn.as("parent", "Parent-2026")) {
            // Stores the server address with a trailing slash under allKeys[9] for this account,
            // the same preparation ExcuseJobTest.excuseForm makes before opening observations.
            s.repo.putUserData(AuthenticatorService.allKeys[9], s.base + "/", s.account);
            // The child chosen earlier in the role sheet: Nieminen Eero (lessons Monday to Thursday).
            app.model2.Role eero = s.repo.getChildren(s.account).stream().filter(r -> r.getName().equals("Nieminen Eero")).findFirst().get();
            // The chosen child is written as Gson JSON under allKeys[10], and this happens before
            // the screen is opened.
            s.repo.putUserData(AuthenticatorService.allKeys[10], new com.google.gson.Gson().toJson(eero), s.account);
            WilmaClient main = MainScreen.open("observations");
            // Waits until the observations text contains "Praise", so the menu click lands on a
            // fragment that has shown its data.
            MainScreen.await(() -> MainScreen.text(MainScreen.fragment(main).getView()).contains("Praise") ? main : null);
            Shadows.shadowOf(main).clickMenuItem(R.id.absence);
            // The dialog belongs to the screen fragment's child fragment manager, not the
            // activity's. The await polls until it has been added.
            AbsenceAdderDialog dialog = MainScreen.await(() -> (AbsenceAdderDialog) MainScreen.fragment(main).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof AbsenceAdderDialog).findFirst().orElse(null));
            View root = dialog.getDialog().findViewById(R.id.bgroot);
            String shown;
            // Either the form or the not-available panel becoming visible ends the wait. On
            // timeout await throws AssertionError, and the catch prints the dialog's text before
            // rethrowing so the failing state shows in the log.
            try { shown = MainScreen.await(() -> root.findViewById(R.id.addLayout).getVisibility() == View.VISIBLE || root.findViewById(R.id.notAvailable).getVisibility() == View.VISIBLE ? MainScreen.text(root) : null); }
            catch (AssertionError e) { System.out.println("DUMP " + MainScreen.text(root)); throw e; }
            String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            // DayOfWeek is ordered Monday to Sunday, so compareTo(THURSDAY) > 0 only for Friday,
            // Saturday and Sunday. For example, Saturday's ordinal 5 minus Thursday's 3 gives 2.
            // Which branch runs depends on the date the test runs.
            if (LocalDate.now().getDayOfWeek().compareTo(DayOfWeek.THURSDAY) > 0) {
                // No lessons today (Friday to Sunday): the school allows no report, and the dialog says so.
                assertTrue(shown, shown.startsWith("Absences can't be reported"));
                return;
            }
            // The shown text joins the dialog's texts with newlines in order. Today is formatted
            // dd.MM.yyyy to match the header, and the first reason is the spinner's default.
            assertTrue(shown, shown.startsWith("Absence report: Nieminen Eero\nReport an absence for " + today + "\nIllness"));
            ((Spinner) root.findViewById(R.id.reasonSpinner)).setSelection(1);   // Doctor or dentist
            ((EditText) root.findViewById(R.id.reason)).setText("Dentist at 9.");
            root.findViewById(R.id.buttonDone).performClick();
            // Waits for any toast, then compares it with the success string, so a failure toast
            // fails the assertion instead of timing out.
            MainScreen.await(() -> ShadowToast.getTextOfLatestToast());
            assertEquals(main.getString(R.string.wilma_absence_added), ShadowToast.getTextOfLatestToast());
            // The school's later answer for the same child: today's absence is reported with that reason and text.
            String report = ExcuseJobTest.get(s, "/!0201/absences/report");
            assertTrue(report, report.contains("\"CurrentReportText\":\"Dentist at 9.\",\"DateMessage\":\"Absence reported for " + today + "\""));
            // Spinner position 1 must appear as the entry with Id 2 marked selected. (?s) lets .
            // span newlines, and [^}]* keeps "Selected":true inside that same JSON object.
            assertTrue(report, report.matches("(?s).*\"Id\":2,\"Caption\":\"Doctor or dentist\"[^}]*\"Selected\":true.*"));
            MainScreen.check();
        }
    }

    @Test
    public void aStudentMayNotReportAbsences() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("observations");
            MainScreen.await(() -> MainScreen.text(MainScreen.fragment(main).getView()).contains("Praise") ? main : null);
            Shadows.shadowOf(main).clickMenuItem(R.id.absence);
            AbsenceAdderDialog dialog = MainScreen.await(() -> (AbsenceAdderDialog) MainScreen.fragment(main).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof AbsenceAdderDialog).findFirst().orElse(null));
            View root = dialog.getDialog().findViewById(R.id.bgroot);
            // No child is stored for the student account, and the dialog settles on the
            // not-available panel instead of the form.
            MainScreen.await(() -> root.findViewById(R.id.notAvailable).getVisibility() == View.VISIBLE ? root : null);
            assertEquals("Absences can't be reported with this account.", ((TextView) root.findViewById(R.id.currentStatus)).getText().toString());
            // The send button is GONE rather than only disabled, so no report can be started from
            // this dialog.
            assertEquals(View.GONE, root.findViewById(R.id.buttonDone).getVisibility());
            MainScreen.check();
        }
    }
}
