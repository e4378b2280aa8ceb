/*
 * Converts stored account data through the API client's convert method. migrateAll walks every
 * account and skips complete ones. Each incomplete account is renamed to a name encoded from its
 * current name and its profile's original server URL, then its password and every known user-data
 * key are converted. After the loop three global preference strings are converted once.
 */
package app.sync;

import android.content.SharedPreferences;

import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.ChildProfile;
import app.wilma.WilmaClient2;

import java.util.List;

public class AccountMigrator {
    /**
     * Migrates every account that is not complete, then the global preferences
     */
    public static void migrateAll(AccountRepository accountRepository){
        SchoolAccount[] accounts=accountRepository.getAccounts();
        for (SchoolAccount account : accounts) {
            if (account.isComplete()) {
                continue;
            }

            ChildProfile profile=accountRepository.getProfile(account);

            String origName= SchoolAccount.encodeAccountName(account.name, profile.getOrigServerUrl());
            // The conversion below runs against the account returned by the rename, not the one
            // first read from the repository.
            account=accountRepository.renameAccount(account, origName);
            migrateAccount(accountRepository, account);
        }
        // This runs after the loop even when no account needed migrating, so the preferences are
        // converted on every call.
        migratePreferences(accountRepository);
    }

    /**
     * Runs the password and user data of an account through the API client's conversion
     */
    public static void migrateAccount(AccountRepository accountRepository,SchoolAccount account) {
        WilmaClient2 apiClient=accountRepository.getApiClient();
        // Password
        String password = accountRepository.getStoredPassword(account);
        // The converted password is stored back on the same account, replacing the value just
        // read.
        password = apiClient.convert(password);
        accountRepository.setPassword(password, account);
        // User data
        for (String key : AuthenticatorService.allKeys) {
            String data = accountRepository.readUserDataSafe(account, key);
            if (data == null) continue; // a key the account was stored without
            data = apiClient.convert(data);
            accountRepository.putUserData(key, data, account);
        }
    }

    /**
     * Runs the stored global preference values through the API client's conversion
     */
    public static void migratePreferences(AccountRepository accountRepository) {
        // Settings
        WilmaClient2 apiClient=accountRepository.getApiClient();
        SharedPreferences prefs = apiClient.getPreferences();
        // Each key is read with a null default and passed to convert as read.
        String currUser = apiClient.convert(prefs.getString("currentUser", null));
        String currUserDomain = apiClient.convert(prefs.getString("currentUserDomain", null));
        String currAlraRaInstanceUUID = apiClient.convert(prefs.getString("AlraRaInstance_UUID", null));

        // All three values go into one editor and are committed together by apply, which writes to
        // disk asynchronously.
        prefs.edit().putString("currentUser", currUser)
                    .putString("currentUserDomain", currUserDomain)
                    .putString("AlraRaInstance_UUID", currAlraRaInstanceUUID).apply();
    }
}
