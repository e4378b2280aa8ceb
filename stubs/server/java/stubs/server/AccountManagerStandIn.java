/*
 * Renames inside the call and returns a future that is already done, so getResult never blocks and
 * cancel always refuses; on a phone the account service does the rename and getResult waits for
 * it.
 */
package stubs.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's account service where Robolectric's own leaves renameAccount undone
 * (a Robolectric shadow; tests name it in @Config(shadows = ...)). As on a phone, the account
 * keeps its type, password and user data under its new name, and remembers its previous name.
 */
@Implements(AccountManager.class)
public class AccountManagerStandIn extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName, AccountManagerCallback<Account> callback, Handler handler) {
        Account renamed = new Account(newName, account.type);
        List<Account> accounts = ReflectionHelpers.getField(this, "accounts");
        accounts.set(accounts.indexOf(account), renamed);
        for (String field : new String[] {"userData", "passwords", "authTokens"}) {
            Map<Account, Object> values = ReflectionHelpers.getField(this, field);
            if (values.containsKey(account)) values.put(renamed, values.remove(account));
        }
        setPreviousAccountName(renamed, account.name);
        AccountManagerFuture<Account> done = new AccountManagerFuture<Account>() {
            @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public Account getResult() { return renamed; }
            @Override public Account getResult(long timeout, TimeUnit unit) { return renamed; }
        };
        if (callback != null) new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper()).post(() -> callback.run(done));
        return done;
    }
}
