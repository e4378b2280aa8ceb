package app.messages2;

import static org.junit.Assert.assertEquals;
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
            // A child's address is the server address + its slug + "/": the address as picked ends with "/".
            s.repo.putUserData(AuthenticatorService.allKeys[9], s.base + "/", s.account);
            WilmaClient main = MainScreen.open("observations");
            View root = MainScreen.fragment(main).getView();
            View late = MainScreen.await(() -> find(root, "Late"));
            late.performLongClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View excuse = MainScreen.await(() -> main.getWindow().getDecorView().findViewById(R.id.clarify_multi));
            excuse.performClick();
            ExcuseDialogFragment dialog = MainScreen.await(() -> (ExcuseDialogFragment) MainScreen.fragment(main).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ExcuseDialogFragment).findFirst().orElse(null));
            View form = dialog.getDialog().findViewById(R.id.addLayout);
            MainScreen.await(() -> form.getVisibility() == View.VISIBLE ? form : null);
            Spinner reasons = form.findViewById(R.id.reasonSpinner);
            reasons.setSelection(2);   // "Other reason", which needs a text
            ((EditText) form.findViewById(R.id.reason)).setText("Missed the bus.");
            dialog.getDialog().findViewById(R.id.buttonDone).performClick();
            MainScreen.await(() -> dialog.getDialog() == null || !dialog.getDialog().isShowing() ? dialog : null);
            // The school's later answer: the late arrival is excused with the reason and text sent.
            String after = get(s, "/!0202/attendance/index_json");
            assertTrue(after, after.contains("\"RequiresClearance\":false,\"allowSaveExcuse\":false,\"ObservationInfo\":\"Excused (Other reason) Missed the bus.\""));
            MainScreen.check();
        }
    }

    /** A GET of the school server in the signed-in session. */
    static String get(SignedIn s, String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(s.base + path).openConnection();
        c.setRequestProperty("Cookie", s.session());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The clickable view under root whose texts contain s. */
    static View find(View root, String s) {
        if (root.isClickable() && MainScreen.text(root).contains(s)) return root;
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) root).getChildAt(i), s);
            if (found != null) return found;
        }
        return null;
    }
}
