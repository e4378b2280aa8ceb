/*
 * Walks a guardian through the child-account wizard against the backend. The first test starts the
 * wizard from the add button of the ChildAccounts list and steps through its slides by button
 * label. It then checks the created username, password and QR code, and the ChildAccount handed
 * back. The second test breaks the stored password so the creation is refused, then checks the
 * failure text, the cancelled result and that the server made no child. slide finds a fragment of
 * a given type so its views can be read.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.model2.ChildAccount;
import app.onboarding.AddChildSlide;
import app.storage.ChildAccountDao;

import com.lorvavo.alrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testing.AppRunner;
import testing.SignedIn;

/** Job 61: create a child account for one of the guardian's roles; its credentials and QR code show. */
@RunWith(AppRunner.class)
public class AddChildAccountTest {

    @Test
    public void guardianCreatesAChildAccountForTheChildRole() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccounts list = Robolectric.buildActivity(ChildAccounts.class).setup().get();
            // The add button is tapped only once it is enabled, and the wizard is built from the
            // intent the list started for a result.
            SignedIn.await(() -> list.findViewById(R.id.fab).isEnabled() ? true : null);
            list.findViewById(R.id.fab).performClick();
            Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
            AddChildAccount add = Robolectric.buildActivity(AddChildAccount.class, intent).setup().get();
            click(add, "Next");
            click(add, "Laine Aino"); // the child's role; the guardian's own is not offered
            click(add, "Next");
            click(add, "Next");
            // The slide's view is taken before Done is tapped. Its username field fills only when
            // the creation answer arrives, which is why the test waits on the field's length.
            View slide = slide(add, AddChildSlide.class).getView();
            TextView username = slide.findViewById(R.id.newusername);
            click(add, "Done");
            SignedIn.await(() -> username.getText().length() > 0 ? username : null);
            assertEquals(add.getString(R.string.wilma_child_account_created), ((TextView) slide.findViewById(R.id.selectRoleText)).getText().toString());
            assertEquals(View.VISIBLE, slide.findViewById(R.id.doneDetails).getVisibility());
            // The generated password has eight characters, and the QR image must hold a real
            // bitmap.
            assertEquals(8, ((TextView) slide.findViewById(R.id.newpassword)).getText().length());
            assertNotNull(((BitmapDrawable) ((ImageView) slide.findViewById(R.id.qrcode)).getDrawable()).getBitmap());
            ChildAccount created = (ChildAccount) shadowOf(add).getResultIntent().getSerializableExtra("childaccount");
            assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
            assertEquals(username.getText().toString(), created.getChildUsername());
            // The returned account carries the username shown on screen and the picked role's slug
            // id. Exactly one account is stored locally for the guardian.
            assertEquals(202, created.getChildSlugId());
            assertEquals(1, new ChildAccountDao(add).getAccounts(s.account).size());
        }
    }

    @Test
    public void aRefusedCreationSaysWhyAndLetsTheScreenClose() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            // With a wrong stored password, the creation call made at Done is refused.
            s.repo.setPassword("Not-The-Password", s.account);
            AddChildAccount add = Robolectric.buildActivity(AddChildAccount.class).setup().get();
            for (int i = 0; i < 3; i++) click(add, "Next");
            click(add, "Done");
            TextView title = slide(add, AddChildSlide.class).getView().findViewById(R.id.selectRoleText);
            SignedIn.await(() -> title.getText().toString().equals(add.getString(R.string.wilma_failed_create_chacc)) ? true : null);
            assertEquals(View.GONE, slide(add, AddChildSlide.class).getView().findViewById(R.id.doneDetails).getVisibility());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
            // After the failure, a second tap on Done closes the screen.
            click(add, "Done");
            assertTrue(add.isFinishing());
            assertTrue(ChildAccountsTest.serverChildren(withPassword(s)).isEmpty());
        }
    }

    /**
     * Writes the right password back into the repository and returns the same SignedIn, so that
     * serverChildren can then query the server.
     */
    private static SignedIn withPassword(SignedIn s) {
        s.repo.setPassword("Guardian-2026", s.account);
        return s;
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, and fails
     * the test with an AssertionError when there is none.
     */
    static <T extends Fragment> T slide(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }
}
