package app.messages2;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 36: a guardian selects a child's observation in the observations screen and sends an excuse for it. */
@RunWith(AppRunner.class)
public class ExcuseJobTest {

    @Test
    public void guardianExcusesALateArrivalWithAReasonAndText() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            ExcuseDialogFragment[] dialog = new ExcuseDialogFragment[1];
            View form = excuseForm(s, dialog);
            ((Spinner) form.findViewById(R.id.reasonSpinner)).setSelection(2);   // "Other reason", which needs a text
            ((EditText) form.findViewById(R.id.reason)).setText("Missed the bus.");
            dialog[0].getDialog().findViewById(R.id.buttonDone).performClick();
            MainScreen.await(() -> dialog[0].getDialog() == null || !dialog[0].getDialog().isShowing() ? dialog : null);
            // The school's later answer: the late arrival is excused with the reason and text sent.
            String after = get(s, "/!0202/attendance/index_json");
            assertTrue(after, after.contains("\"RequiresClearance\":false,\"allowSaveExcuse\":false,\"ObservationInfo\":\"Excused (Other reason) Missed the bus.\""));
            MainScreen.check();
        }
    }

    /** The guardian's session ended before the observations were opened: the renewed session's form keys are the ones sent. */
    @Test
    public void anExcuseIsSavedAfterTheSessionIsRenewed() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.server.expireSessions();
            ExcuseDialogFragment[] dialog = new ExcuseDialogFragment[1];
            View form = excuseForm(s, dialog);
            ((Spinner) form.findViewById(R.id.reasonSpinner)).setSelection(2);
            ((EditText) form.findViewById(R.id.reason)).setText("Missed the bus.");
            dialog[0].getDialog().findViewById(R.id.buttonDone).performClick();
            MainScreen.await(() -> dialog[0].getDialog() == null || !dialog[0].getDialog().isShowing() ? dialog : null);
            assertTrue(get(s, "/!0202/attendance/index_json").contains("\"ObservationInfo\":\"Excused (Other reason) Missed the bus.\""));
            MainScreen.check();
        }
    }

    @Test
    public void aReasonThatNeedsATextIsRefusedWithoutOne() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            ExcuseDialogFragment[] dialog = new ExcuseDialogFragment[1];
            View form = excuseForm(s, dialog);
            ((Spinner) form.findViewById(R.id.reasonSpinner)).setSelection(2);
            dialog[0].getDialog().findViewById(R.id.buttonDone).performClick();
            // The school's refusal is shown, the form stays open and the late arrival still waits for an excuse.
            android.app.Dialog shown = MainScreen.await(() -> {
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && MainScreen.text(d.getWindow().getDecorView()).contains("This reason needs an explanation") ? d : null;
            });
            assertTrue(dialog[0].getDialog().isShowing());
            assertTrue(get(s, "/!0202/attendance/index_json").contains("\"RequiresClearance\":true,\"allowSaveExcuse\":true"));
            MainScreen.check();
        }
    }

    /** Signs the guardian in, selects the child's late arrival in the observations screen and opens the excuse form on it. */
    static View excuseForm(SignedIn s, ExcuseDialogFragment[] dialogOut) {
        // A child's address is the server address + its slug + "/": the address as picked ends with "/".
        s.repo.putUserData(AuthenticatorService.allKeys[9], s.base + "/", s.account);
        WilmaClient main = MainScreen.open("observations");
        View late = MainScreen.await(() -> MainScreen.clickable(MainScreen.fragment(main).getView(), "Late"));
        late.performLongClick();
        ShadowLooper.idleMainLooper();
        MainScreen.<View>await(() -> main.getWindow().getDecorView().findViewById(R.id.clarify_multi)).performClick();
        ExcuseDialogFragment dialog = MainScreen.await(() -> (ExcuseDialogFragment) MainScreen.fragment(main).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ExcuseDialogFragment).findFirst().orElse(null));
        dialogOut[0] = dialog;
        View form = dialog.getDialog().findViewById(R.id.addLayout);
        return MainScreen.await(() -> form.getVisibility() == View.VISIBLE ? form : null);
    }

    /** A GET of the school server in the signed-in session. */
    static String get(SignedIn s, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(s.base + path).openConnection();
        c.setRequestProperty("Cookie", s.session());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
