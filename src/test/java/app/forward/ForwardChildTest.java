package app.forward;

import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.click;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.clickable;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.createChild;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.useBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.model2.ChildAccount;
import app.model2.PublicKeyInfo;
import app.model2.Role;
import app.wilma.WilmaClient2;

import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 63: from account settings, a guardian forwards a child account to another guardian, encrypted for the child's published keys. */
@RunWith(AppRunner.class)
public class ForwardChildTest {

    @Test
    public void guardianForwardsTheChildAccountToAnotherGuardian() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            useBackend(s);
            ChildAccount child = createChild(s);
            publishKey(s);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            click(settings, settings.getString(R.string.pref_accountsettings));
            click(settings, settings.getString(R.string.account_settings_fragment_forward));
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            List<EditText> fields = editTexts(ask.getWindow().getDecorView(), new ArrayList<>());
            fields.get(0).setText("parent");
            fields.get(1).setText("Parent-2026");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Dialog sheet = SignedIn.await(() -> ShadowDialog.getLatestDialog() != ask ? ShadowDialog.getLatestDialog() : null);
            SignedIn.await(() -> clickable(sheet.getWindow().getDecorView(), child.getChildUsername())).performClick();
            JsonObject kept = SignedIn.await(() -> s.server.childAccount(child.getChildUsername()).has("forwardedTo") ? s.server.childAccount(child.getChildUsername()) : null);
            assertEquals("parent", kept.get("forwardedTo").getAsString());
            String data = kept.get("forwardData").getAsString();
            assertTrue(data, data.contains("\"encryptMethod\":") && data.contains("kc-202"));
            assertFalse(data.contains(s.base)); // the school address goes encrypted
            SignedIn.await(() -> sheet.isShowing() ? null : true);
        }
    }

    /** The child's key chain gets a public key, as the child's own app publishes it (keys/add as the child role). */
    static void publishKey(SignedIn s) throws Exception {
        Role childRole = null;
        for (Role r : s.repo.getRoles()) if (!r.getFormKey().equals(s.repo.getCurrentUserValue(3))) childRole = r;
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        boolean[] added = new boolean[1];
        s.repo.getApiClient().addKeyToServer(new WilmaClient2.ForwardResultListener() {
            @Override public void onError(HashMap<String, String> errors, int code) { throw new AssertionError(errors); }
            @Override public void onPublicKeysLoaded(List<PublicKeyInfo> list) { }
            @Override public void onKeyAdded(int code) { added[0] = true; }
            @Override public void onRequestFailed(int code) { }
        }, s.repo.buildProfileWith(s.account, childRole), publicKey);
        SignedIn.await(() -> added[0] ? true : null);
    }

    static List<EditText> editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
