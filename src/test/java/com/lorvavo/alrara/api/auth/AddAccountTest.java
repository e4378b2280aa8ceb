/*
 * Checks the account-type wiring the way AccountManager would see it. First it finds the app's
 * single authenticator service and reads the account type from that service's XML metadata. Then
 * it binds the service, asks it to add an account and follows the returned intent into
 * LoginActivity. There, the two buttons must start WilmaSelectServerActivity and QRScanner. A
 * second test checks that WilmaClient, opened with no account, finishes at once and hands over to
 * LoginActivity.
 */
package com.lorvavo.alrara.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import account.SyncConfig;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.LoginActivity;
import com.lorvavo.alrara.ui.activities.QRScanner;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.activities.WilmaSelectServerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import testing.AppRunner;

/** Job 14: the system's "add account" for the app's account type reaches the sign-in hub. */
@RunWith(AppRunner.class)
public class AddAccountTest {

    @Test
    public void addAccountOpensTheSignInHubWhichLeadsToTheServerList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what AccountManager does: find the authenticator service of the account type and bind it
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // GET_META_DATA is needed here; without it serviceInfo.metaData would not be filled and
        // the resource id read below would not be there.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        // Exactly one service must answer, so found.get(0) below is the only candidate.
        assertEquals(1, found.size());
        // The meta-data value is an XML resource id. accountType parses that resource, and the
        // type it declares must equal the sync authority the app uses as its account type.
        assertEquals(SyncConfig.syncAuthority, accountType(app, found.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME)));
        // The intent is made explicit, so the intent given to buildService and onBind names the
        // same component the query resolved.
        bind.setClassName(app, found.get(0).serviceInfo.name);
        // Granted before the service is built, so the authenticator runs with the permission the
        // system's account manager holds.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class, bind).create().get();
        // onBind hands back the raw binder. Stub.asInterface wraps it, so addAccount goes through
        // the AIDL interface as a system call would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        // A one-element array lets the anonymous callback store its result. The reply is read
        // right after addAccount returns, so the authenticator must answer before returning.
        Bundle[] reply = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { reply[0] = value; }
            @Override public void onRequestContinued() { }
            // Any error reported by the authenticator fails the test at once, with its code and
            // message.
            @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        }, SyncConfig.syncAuthority, null, null, new Bundle());

        // The reply must carry an intent under KEY_INTENT. If onResult was never called, reply[0]
        // is null and this line throws.
        Intent hub = reply[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), hub.getComponent().getClassName());
        // setup() runs create, start and resume, so the hub's buttons exist before they are
        // clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, hub).setup().get();
        login.findViewById(R.id.selectServer).performClick();
        // getNextStartedActivity takes the intent off the queue, so the check after the second
        // click sees only the scanner intent.
        assertEquals(WilmaSelectServerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.scanQr).performClick();
        assertEquals(QRScanner.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMainScreenWithoutAccountsOpensTheSignInHub() {
        WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
        // A main screen with no accounts finishes itself right away instead of showing content.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Moves the parser to the first start tag, which must be account-authenticator, and returns
     * its accountType attribute read through the Android namespace URI.
     */
    private static String accountType(Application app, int xml) throws Exception {
        XmlResourceParser parser = app.getResources().getXml(xml);
        // The empty loop skips the document start and any text before the root element.
        while (parser.next() != XmlPullParser.START_TAG) { }
        assertEquals("account-authenticator", parser.getName());
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
    }
}
