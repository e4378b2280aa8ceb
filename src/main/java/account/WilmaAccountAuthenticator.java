/*
 * Plugs the app's accounts into Android's AccountManager. Adding an account does no work here: it
 * hands back an intent that opens the login screen, which AccountManager then shows. Removing an
 * account is always allowed and confirmCredentials returns null. The token, feature, label,
 * property and credential-update requests throw UnsupportedOperationException.
 */
package account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvavo.alrara.ui.activities.LoginActivity;

public class WilmaAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept from construction so addAccount can build the login intent.
     */
    private Context context;

    public WilmaAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        // The caller's options bundle is reused as the reply, so the result carries whatever
        // options came in plus KEY_INTENT pointing at LoginActivity.
        Bundle reply = options;
        reply.putParcelable(AccountManager.KEY_INTENT, new Intent(context, LoginActivity.class));

        return reply;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {

        Bundle result = new Bundle();
        // Setting KEY_BOOLEAN_RESULT to true lets AccountManager go on with removal for any
        // account.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }
}
