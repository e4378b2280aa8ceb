/*
 * Signs in as a guardian with two children and picks one from the role sheet the main screen opens
 * at start. It then reopens the sheet from the header and switches to the other child. After the
 * switch, the stored role value, the merged profile's form key, the drawer header and the greeting
 * must all name the new child. sheet finds the showing role sheet and lays it out so its list has
 * rows; pick waits for a named row and clicks it.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 13: a guardian (the parent of two pupils) switches between the roles (children) of one account from the main screen's header. */
@RunWith(AppRunner.class)
public class RoleSwitchJobTest {

    @Test
    public void pickingTheOtherChildMakesTheMainScreenActForIt() throws Exception {
        try (SignedIn s = SignedIn.as("parent", "Parent-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            pick(sheet(main), "Nieminen Eero"); // two children and none chosen yet: the main screen asks first
            main.findViewById(R.id.switchRole).performClick();
            pick(sheet(main), "Laine Aino");

            // User value 10 of the account holds the chosen role as JSON; the assertion looks for
            // the child's name field in it.
            String role = s.repo.getUserValue(s.account, 10);
            assertTrue(role, role.contains("\"Name\":\"Laine Aino\""));
            // the sheet's session check rewrites the roles table in the background: the form key is read once it is there again
            assertTrue("the requests now carry the child's form key", SignedIn.await(() -> {
                app.model2.ChildProfile p = s.repo.getMergedCurrentProfile();
                // Returning null keeps await polling. The key counts only once a merged profile
                // exists and its form key appears in the stored role JSON.
                return p != null && role.contains(p.getFormKey()) ? true : null; }));
            assertEquals("Laine Aino", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.username)).getText().toString());
            assertTrue(MainScreen.text(MainScreen.fragment(main).getView()).startsWith("Welcome, Laine Aino!"));
        }
    }

    /** The role sheet on the main screen, laid out. */
    private static View sheet(WilmaClient main) {
        // Runs pending transactions so the sheet shown by the last click is among the fragments.
        ShadowLooper.idleMainLooper();
        // Only a sheet whose dialog is currently showing qualifies, so an earlier, dismissed sheet
        // still held by the manager is skipped.
        AccountSelectSheet sheet = (AccountSelectSheet) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountSelectSheet && ((AccountSelectSheet) f).getDialog() != null && ((AccountSelectSheet) f).getDialog().isShowing()).findFirst().orElseThrow();
        View root = sheet.getDialog().getWindow().getDecorView();
        // Without a measure and layout pass, the RecyclerView inside creates no rows and pick
        // would find none. The width is fixed at 1080 and the height capped at 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return root;
    }

    private static void pick(View sheet, String name) {
        RecyclerView roles = sheet.findViewById(R.id.rolesView);
        View row = SignedIn.await(() -> {
            for (int i = 0; i < roles.getChildCount(); i++) {
                // Rows are matched by their roleName text; contentEquals compares the String with
                // the shown CharSequence directly.
                if (name.contentEquals(((TextView) roles.getChildAt(i).findViewById(R.id.roleName)).getText())) return roles.getChildAt(i);
            }
            return null;
        });
        row.performClick();
        // Runs whatever the click posted to the main thread before the caller continues.
        ShadowLooper.idleMainLooper();
    }
}
