/*
 * Stores and reads per-account data for school accounts through Android's AccountManager, tracks
 * which account and role are current in the client's shared preferences, and builds ChildProfile
 * objects from those values. Values are addressed either by key name or by index into
 * AuthenticatorService.allKeys. The cookiesKey entry is encrypted with the client on write and
 * decrypted on read; putUserData, setKeyValueByIndex and setCurrentKeyValue all route it through
 * setPasswordEncrypted. Account creation fills the user data with defaults, stores roles through
 * RoleStore and records the new account as current. Session checks use either an OIDC token
 * refresh or a plain school login, depending on whether valid OIDC settings are stored.
 */
package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account2.SchoolAccount;

import app.dialog.AppUtils;
import app.model2.ChildProfile;
import app.model2.FormRole;
import app.model2.LoginResponse;
import app.model2.Role;
import app.sync.MigrationState;
import app.wilma.DecodeUtils;
import app.wilma.WilmaClient2;
import app.wilma.WilmaClient2.LoginListener;

import oidc.OidcProvider;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;

import org.json.JSONException;

import roles.RoleStore;

import json.JsonObjectWrapper;

/**
 * Kept as a lazily created shared instance, although the public constructor also allows separate
 * ones. Stored data lives in AccountManager, RoleStore and the client's preferences rather than in
 * the instance, so separate instances read and write the same data.
 */
public class AccountRepository {
    /**
     * Set by the first call to getInstance or getInstanceWithDao and never replaced. A later call
     * with another context or RoleStore therefore returns the first instance unchanged.
     */
    private static AccountRepository instance;
    /**
     * Whitelist of user-data keys that the write methods accept and that the int-based readers
     * index into. It starts as the same array as AuthenticatorService.allKeys, so keys[i] and
     * allKeys[i] agree unless this public field is reassigned.
     */
    public String[] keys = AuthenticatorService.allKeys;
    private final String tag = getClass().getSimpleName();
    private final Context context;
    /**
     * Supplies encryption and decryption for stored secrets, the shared preferences that hold the
     * current-user record, and the server login calls.
     */
    private final WilmaClient2 client;
    private final RoleStore dao;

    /**
     * Bypasses the shared instance and builds its own RoleStore from the given context.
     */
    public AccountRepository(Context context) {
        this.context = context;
        client = WilmaClient2.getInstance(context);
        dao = new RoleStore(context);
    }

    /**
     * Lets a caller supply its own RoleStore; it is reachable only through getInstanceWithDao.
     */
    private AccountRepository(RoleStore roleDao, Context context) {
        this.context = context;
        client = WilmaClient2.getInstance(context);
        dao = roleDao;
    }

    public static AccountRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AccountRepository(context);
        }
        return instance;
    }

    /**
     * The given roleDao is used only when no instance exists yet; otherwise it is ignored and the
     * existing instance keeps its own store.
     */
    public static AccountRepository getInstanceWithDao(RoleStore roleDao, Context context) {
        if (instance == null) {
            instance = new AccountRepository(roleDao, context);
        }
        return instance;
    }

    /**
     * Writes one value after checking the key against keys, with no special handling of
     * cookiesKey. That is why setPasswordEncrypted uses it for the already encrypted value, and
     * why putUserData cannot loop back into itself. A null key or value throws
     * NullPointerException, and an unlisted key throws IllegalStateException.
     */
    private void putAccountData(String key, String value, SchoolAccount account) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (key == null || value == null) {
            throw new NullPointerException("Objects key or value might be null, can't proceed");
        }
        if (!Arrays.asList(keys).contains(key)) {
            throw new IllegalStateException("Key" + key + " is not supported by API!");
        }
        accountManager.setUserData(account.getAccount(), key, value);
    }

    /**
     * Returns the empty string both when the key is unset and when the AccountManager call throws,
     * so callers cannot tell the two cases apart.
     */
    private String readUserData(SchoolAccount account, String key) {
        String value = "";
        try {
            value = getAccountManager().getUserData(account.getAccount(), key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ignored) {

        }
        return value;
    }

    /**
     * Target of the token-refresh callback in checkSession. A refresh error becomes a map of the
     * exception's type, code and message, reported with code 665. On success it first asks the
     * server for login info. Once that reports a login status, it logs in with the provider, both
     * token strings from the refresh and the username from that status, and forwards the final
     * success or error to listener.
     */
    private void handleAuthResult(LoginListener listener, ChildProfile profile, OidcProvider provider, String idToken, String state, AuthorizationException e) {
        if (e != null) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("type", String.valueOf(e.type));
            errors.put("code", String.valueOf(e.code));
            errors.put("OIDCException", e.getMessage());
            e.printStackTrace();
            listener.onError(errors, 665);
        } else {
            // The success callback of this first request is left empty, and only onLoginStatus
            // continues the chain. A reply that ends in onLoginSuccess here therefore never
            // reaches listener.
            client.fetchLoginInfo(new LoginListener() {
                @Override
                public void onLoginSuccess(String message, LoginResponse response, int code) {

                }

                @Override
                public void onError(HashMap<String, String> errors, int code) {
                    listener.onError(errors, code);
                }

                @Override
                public void onLoginStatus(String username, String password, int code) {
                    // Passes the two strings received from the refresh callback on unchanged and
                    // in the order received, together with the username reported by
                    // fetchLoginInfo.
                    client.loginWithOidc(new LoginListener() {
                        @Override
                        public void onLoginSuccess(String message, LoginResponse response, int code) {
                            listener.onLoginSuccess(message, response, code);
                        }

                        @Override
                        public void onError(HashMap<String, String> errors, int code) {
                            listener.onError(errors, code);
                        }

                        @Override
                        public void onLoginStatus(String username, String password, int code) {

                        }
                    }, profile.getOrigServerUrl(), provider, idToken, username, state);
                }
            }, profile.getOrigServerUrl());
        }
    }

    // Appends the cookies of the second header to those of the first one
    public static String mergeCookies(String cookies, String mfaCookies) {

        // HttpCookie.parse reads each argument as a cookie header. When the second yields no
        // cookies, the first string is returned as given. Otherwise both lists are rewritten as
        // each cookie's toString followed by a semicolon, e.g. "a=1" and "b=2" give "a=1;b=2;".
        // Parse failures are not caught here, whereas the profile builders below repeat this merge
        // inside a catch that keeps the unmerged cookies.
        List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
        List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
        if(mfaCookiesList.size() > 0){
            rawCookies.addAll(mfaCookiesList);
            StringBuilder cookieList = new StringBuilder();
            for (HttpCookie httpCookie : rawCookies) {
                cookieList.append(httpCookie.toString());
                cookieList.append(";");
            }
            cookies = cookieList.toString() ;
        }

        return cookies;
    }

    private AccountManager getAccountManager() {
        return (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    /**
     * Reads by key name for the given account. cookiesKey is decrypted through
     * getDecryptedPassword, and every other key is returned as stored. Unset keys and any
     * exception thrown inside the try, including one from a null key, give the empty string.
     */
    public String getUserString(SchoolAccount account, String key) {
        String value = "";
        try {
            // this key's value is stored encrypted
            if(key.equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(account);
                return value;
            }
            value = getAccountManager().getUserData(account.getAccount(), key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ignored) {
        }
        return value;
    }


    /**
     * Works like getUserString but returns defaultValue for an unset key or a failing lookup. The
     * cookiesKey branch ignores defaultValue and returns whatever decryption yields.
     */
    public String getUserStringOr(SchoolAccount account, String key, String defaultValue) {
        String value = defaultValue;
        try {
            if(key.equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(account);
                return value;
            }
            value = getAccountManager().getUserData(account.getAccount(), key);
            if (value == null) {
                value = defaultValue;
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Current-account form of getUserString. For keys other than cookiesKey, having no account
     * makes getCurrentAccount return null; the resulting NullPointerException is caught and the
     * empty string is returned.
     */
    public String getCurrentUserString(String key) {
        String value = "";
        try {
            if(key.equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(getCurrentAccount());
                return value;
            }
            value = getAccountManager().getUserData(getCurrentAccount().getAccount(), key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Works like getCurrentUserString, but returns fallback instead of the empty string for
     * non-cookie keys that are unset or fail to read.
     */
    public String getCurrentUserStringOr(String key, String fallback) {

        String value = fallback;
        try {
            if(key.equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(getCurrentAccount());
                return value;
            }
            value = getAccountManager().getUserData(getCurrentAccount().getAccount(), key);
            if (value == null) {
                value = fallback;
            }
        } catch (Exception ignored) {
        }
        return value;
    }


    /**
     * Unlike the readers above, this returns AccountManager's null for an unset key and never
     * decrypts cookiesKey. Only a thrown exception yields the empty string.
     */
    public String readUserDataSafe(SchoolAccount account, String key) {
    try {
        return getAccountManager().getUserData(account.getAccount(), key);
    } catch (Exception exception){
        exception.printStackTrace();
        return "";
    }
    }

    /**
     * Resolves the current account from the preferences record. If nothing matches, the first
     * account becomes current and is saved with an empty-named FormRole built from its stored type
     * (index 1) and id (index 2), so later calls find it directly. A JSONException from a
     * malformed record skips that saving and returns the first account. A missing or non-numeric
     * type or id throws NumberFormatException out of this method.
     */
    public SchoolAccount getCurrentAccount() {
        try {
            SchoolAccount account = loadCurrentAccount();
            if (account == null) {
                account = getFirstAccount();
                if (account != null) {
                    final int type = Integer.parseInt(getUserValue(account, 1));
                    final int primusId = Integer.parseInt(getUserValue(account, 2));
                    final FormRole role = new FormRole("", type, primusId, "");
                    saveCurrentSession(role, account.user);
                }
            }
            return account;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getFirstAccount();
    }

    /**
     * Returns the first account in AccountManager's order for this account type, or null when
     * there are none.
     */
    public SchoolAccount getFirstAccount() {
        final SchoolAccount[] accounts = getAccounts();
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0];
    }

    /**
     * Reads allKeys[position] as stored and passes it through DecodeUtils.decode. An out-of-range
     * position, an unset value or a failing decode all give the empty string.
     */
    public String getDecodedValue(SchoolAccount account, int position) {
        String value = "";
        try {
            value = DecodeUtils.decode(getAccountManager().getUserData(account.getAccount(), AuthenticatorService.allKeys[position]));
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Builds a profile from decoded values, feeding index 9 into both user and origUser. The int
     * parses have no catch here, so an empty decoded type or id throws NumberFormatException.
     */
    public ChildProfile getProfile(SchoolAccount account) {
        String cookies = getDecodedValue(account, 5);
        String user = getDecodedValue(account, 9);
        String origUser = getDecodedValue(account, 9);
        String formKey = getDecodedValue(account, 3);
        String name = getDecodedValue(account, 0);
        int type = Integer.parseInt(getDecodedValue(account, 1));

        int primusId = Integer.parseInt(getDecodedValue(account, 2));

        Bitmap photo = LoginResponse.decodePhoto(getDecodedValue(account, 7));
        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Profile of the current account built from stored values, with no child role applied. Returns
     * null when there is no account. The index 5 cookies are merged with the MFA cookies when any
     * are stored.
     */
    public ChildProfile getCurrentProfile() {
        SchoolAccount account = getCurrentAccount();
        if(account == null) {
            return null;
        }
        String cookies = getUserValue(account, 5);
        String user = getUserValue(account, 9);
        String origUser = getUserValue(account, 9);
        String mfaCookies = getUserString(account,  AuthenticatorService.mfaCookiesKey);
        // Same merge as mergeCookies, but inside a catch: if either header fails to parse, the
        // index 5 cookies are kept unmerged. An empty MFA string skips parsing entirely.
        if(mfaCookies.length() > 0) {
            try {
                List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
                List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
                if(mfaCookiesList.size() > 0){
                    rawCookies.addAll(mfaCookiesList);
                    StringBuilder cookieList = new StringBuilder();
                    for (HttpCookie httpCookie : rawCookies) {
                        cookieList.append(httpCookie.toString());
                        cookieList.append(";");
                    }
                    cookies = cookieList.toString() ;
                }
            }catch (Exception ignore){}

        }
        String formKey = getUserValue(account, 3);
        String name = getUserValue(account, 0);
        // -1 marks a missing or unparseable value. If the type parse fails, primusId also stays -1
        // even when its own stored value is numeric, because the second parse is skipped.
        int type = -1;
        int primusId = -1;
        try {
            type = Integer.parseInt(getUserValue(account, 1));
            primusId = Integer.parseInt(getUserValue(account, 2));
        } catch (Exception ignored) {
        }
        Bitmap photo = LoginResponse.decodePhoto(getCurrentUserValue(7));
        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Same assembly as getCurrentProfile, but for an explicit account. setCurrentAccount relies on
     * it to build the FormRole it stores.
     */
    public ChildProfile getProfileFor(SchoolAccount account) {
        String cookies = getUserValue(account, 5);
        String user = getUserValue(account, 9);
        String origUser = getUserValue(account, 9);
        String mfaCookies = getUserString(account,  AuthenticatorService.mfaCookiesKey);
        if(mfaCookies.length() > 0) {
            try {
                List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
                List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
                if(mfaCookiesList.size() > 0){
                    rawCookies.addAll(mfaCookiesList);
                    StringBuilder cookieList = new StringBuilder();
                    for (HttpCookie httpCookie : rawCookies) {
                        cookieList.append(httpCookie.toString());
                        cookieList.append(";");
                    }
                    cookies = cookieList.toString() ;
                }
            }catch (Exception ignore){}

        }
        String formKey = getUserValue(account, 3);
        String name = getUserValue(account, 0);
        int type = -1;
        int primusId = -1;
        try {
            type = Integer.parseInt(getUserValue(account, 1));
            primusId = Integer.parseInt(getUserValue(account, 2));
        } catch (Exception ignored) {
        }
        Bitmap photo = LoginResponse.decodePhoto(getCurrentUserValue(7));
        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Deserialises the stored OIDC configuration with Gson only when hasSettings accepts it;
     * otherwise returns null.
     */
    public OidcProvider getSettings(SchoolAccount account) {
        if (hasSettings(account)) {
            String userData = getUserStringOr(account, AuthenticatorService.oidcConfigKey, "");
            return new Gson().fromJson(userData, OidcProvider.class);
        }
        return null;
    }

    /**
     * Decrypts the AccountManager password of the current account. With no current account, the
     * null from getCurrentAccount is dereferenced and NullPointerException is thrown.
     */
    public String getCurrentPassword() {
        return client.decrypt(getAccountManager().getPassword(getCurrentAccount().getAccount()));
    }
    public String getPassword(SchoolAccount account) {
        return client.decrypt(getAccountManager().getPassword(account.getAccount()));
    }

    /**
     * Returns the password exactly as stored, in the form produced by client.encrypt in
     * createAccount, addAccount or setPassword.
     */
    public String getStoredPassword(SchoolAccount account) {
        return getAccountManager().getPassword(account.getAccount());
    }

    /**
     * Returns an empty list when there is no current account. getCurrentAccount is called twice,
     * and either call may save a fallback account as described there.
     */
    public List<Role> getRoles() {
        if(getCurrentAccount() == null) return new ArrayList<>();
        return dao.getRoles(getCurrentAccount());
    }

    public List<Role> getChildren(SchoolAccount account) {
        return dao.getRoles(account);
    }

    /**
     * The stored roles of every account, account by account in the order of getAccounts.
     */
    public List<Role> getAllChildren() {
        List<Role> children = new ArrayList<>();
        for (SchoolAccount account : getAccounts()) {
            children.addAll(getChildren(account));
        }
        return children;
    }


    /**
     * Picks the child role to show for the current account, or null when there is no account or no
     * stored roles. Index 10 holds the selected child as JSON. The text "null", written by
     * createAccount, means none is selected, and the first stored role is used. Otherwise the
     * parsed role is resolved through RoleStore.getRole. Malformed JSON is not caught here, unlike
     * in removeChild.
     */
    public Role getCurrentChild() {
        SchoolAccount account = getCurrentAccount();
        if (account == null) {
            return null;
        }

        List<Role> roles = new ArrayList<>(dao.getRoles(account));
        Role currentChild = null;
        if (!roles.isEmpty()) {
            String childInfo = getUserValue(account, 10); //childinfo
            if (!childInfo.equals("null")) {
                final Role child = new Gson().fromJson(childInfo, Role.class);
                currentChild = dao.getRole(child, account);
            } else {
                currentChild = roles.get(0);
            }

        }
        return currentChild;
    }

    /**
     * Works out which child would stay selected once the account's own role, matched by stored
     * type and id, is left out of its roles. Only whether the filtered list is empty is used. If
     * other roles remain and index 10 names a child, that child is resolved through RoleStore;
     * otherwise the result is null. No stored data changes, and a missing type or id throws
     * NumberFormatException.
     */
    public Role removeChild(SchoolAccount account) {
        final List<Role> roles = new ArrayList<>(dao.getRoles(account));
        final Iterator<Role> iterator = roles.iterator();
        final int type = Integer.parseInt(getUserValue(account, 1));

        final int primusId = Integer.parseInt(getUserValue(account, 2));

        // drop the account's own role from the list
        while (iterator.hasNext()) {
            final Role role = iterator.next();
            if (role.getPrimusId() != primusId || role.getType() != type) {
                continue;
            }
            iterator.remove();
        }
        // Unlike getCurrentChild, a "null" selection here returns null rather than the first role,
        // and Gson or RoleStore failures are swallowed.
        Role currentChild = null;
        if (!roles.isEmpty()) {
            final String childInfo = getUserValue(account, 10);
            if (!childInfo.equals("null")) {
                try {
                    final Role child = new Gson().fromJson(childInfo, Role.class);
                    currentChild = dao.getRole(child, account);
                } catch (Exception ignored) {
                }
            }
        }
        return currentChild;
    }


    /**
     * Reads the record written by saveCurrentSession, setCurrentUser or setCurrentAccount. No
     * record, or a record without PrimusId, gives null. Any JSONException from JsonObjectWrapper
     * propagates to the caller; getCurrentAccount catches it.
     */
    public SchoolAccount loadCurrentAccount() throws JSONException {
        final String serializedCurrentAccount = client.getPreferences().getString("currentUser", null);
        final String accountUser = client.getPreferences().getString("currentUserDomain", "");
        if (serializedCurrentAccount == null) {
            return null;
        }
        final JsonObjectWrapper currentRole = new JsonObjectWrapper(serializedCurrentAccount);
        if (!currentRole.hasKey("PrimusId")) {
            return null;
        }
        return findAccount(currentRole.getInt("PrimusId"), currentRole.getInt("Type"), accountUser);
    }

    /**
     * Reads the encrypted cookiesKey value and decrypts it. An unset or unreadable entry reaches
     * decrypt as the empty string, because readUserData substitutes it.
     */
    public String getDecryptedPassword(SchoolAccount account) {
        return client.decrypt(readUserData(account, AuthenticatorService.cookiesKey));
    }

    /**
     * Searches all accounts in order. The requested type and id are compared as decimal strings
     * with the user data at indices 1 and 2, e.g. primusId 42 matches only a stored "42", not
     * "042". Then the normalised domain is compared with the account's user field, and the first
     * full match wins. If normalisation throws, the error is printed and that candidate is
     * skipped.
     */
    public SchoolAccount findAccount(int primusId, int type, String domain) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        for (SchoolAccount schoolAccount : getAccounts()) {
            final String userPrimusId = accountManager.getUserData(schoolAccount.getAccount(), keys[2]);
            final String userType = accountManager.getUserData(schoolAccount.getAccount(), keys[1]);
            final String userDomain;
            if (userPrimusId.equals(String.valueOf(primusId)) && userType.equals(String.valueOf(type))) {
                try {
                    userDomain = WilmaClient2.normalizeDomain(domain);
                    if (userDomain.equals(schoolAccount.user)) {
                        return schoolAccount;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    /**
     * Writes only entries whose key is listed in keys and silently skips the rest. Values go
     * through putUserData, so cookiesKey is encrypted. A null value throws partway through,
     * leaving the entries already visited written.
     */
    public void putAll(Map<String, String> data, SchoolAccount account) {
        for (Map.Entry<String, String> pair : data.entrySet()) {
            if (Arrays.asList(keys).contains(pair.getKey())) {
                putUserData(pair.getKey(), pair.getValue(), account);
            }
        }
    }

    /**
     * Creates and registers a new account. addAccountExplicitly returns false when the account
     * cannot be added, for example when it already exists; then nothing else is written and null
     * is returned. On success, password becomes the encrypted AccountManager password and sync is
     * turned on. Indices 0 to 3 receive the role's name, type, id and form key, and defaults fill
     * the remaining settings. Finally roles are stored, periodic sync is enabled and the account
     * becomes current.
     */
    public SchoolAccount createAccount(Role role, String school, String password, List<Role> roles, Bitmap photo, String user, String rawPassword, String username, String mfaCookies) {
        SchoolAccount schoolAccount = new SchoolAccount(school, username, SyncConfig.syncAuthority);
        AuthenticatorService authService = new AuthenticatorService();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager.addAccountExplicitly(schoolAccount.getAccount(), client.encrypt(password), null)) {
            ContentResolver.setIsSyncable(schoolAccount.getAccount(), SyncConfig.packageName, 1);
            ContentResolver.setSyncAutomatically(schoolAccount.getAccount(), SyncConfig.packageName, true);
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            accountManager.setUserData(schoolAccount.getAccount(), keys[0], role.getName());
            accountManager.setUserData(schoolAccount.getAccount(), keys[1], String.valueOf(role.getType()));
            accountManager.setUserData(schoolAccount.getAccount(), keys[2], String.valueOf(role.getPrimusId()));
            accountManager.setUserData(schoolAccount.getAccount(), keys[3], role.getFormKey());
            // Goes through putAccountData, which throws IllegalStateException if cookiesKey is
            // missing from keys. By this point the account has already been added.
            setPasswordEncrypted(schoolAccount, rawPassword);
            // Index 6 starts with the JSON of MigrationState.createDefault().
            accountManager.setUserData(schoolAccount.getAccount(), keys[6], new Gson().toJson(MigrationState.createDefault()));
            // The photo is stored as Base64 of a PNG, with quality 100 ignored because PNG is
            // lossless, or as the empty string when there is no photo.
            if (photo == null) {
                accountManager.setUserData(schoolAccount.getAccount(), keys[7], "");
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                accountManager.setUserData(schoolAccount.getAccount(), keys[7], Base64.encodeToString(byteArray, Base64.DEFAULT));
            }

            accountManager.setUserData(schoolAccount.getAccount(), keys[8], user);
            accountManager.setUserData(schoolAccount.getAccount(), keys[9], username);
            // Gson serialises null to the text "null". getCurrentChild, removeChild and the
            // profile builders read this as "no child selected".
            accountManager.setUserData(schoolAccount.getAccount(), keys[10], new Gson().toJson(null));
            accountManager.setUserData(schoolAccount.getAccount(), keys[11], String.valueOf(false));

            accountManager.setUserData(schoolAccount.getAccount(), keys[12], "[]");
            accountManager.setUserData(schoolAccount.getAccount(), keys[18], "false");
            accountManager.setUserData(schoolAccount.getAccount(), keys[19], "false");
            accountManager.setUserData(schoolAccount.getAccount(), keys[23], "auto");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custMsgShowDisabledKey, "both");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custFtdHideExpiredKey, "true");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custExamsStyleKey, "categorized");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.minimalisticNotifKey, "true");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.mfaCookiesKey, mfaCookies);
            dao.replaceRoles(roles, schoolAccount);
            authService.enablePeriodicSync(schoolAccount.getAccount());
            // The account becomes current through role.toUser(). The user field is stored in its
            // normalised form by saveCurrentSession.
            saveCurrentSession(role.toUser(), schoolAccount.user);
            return schoolAccount;
        }
        return null;
    }

    /**
     * True when the stored OIDC configuration passes AppUtils.isValidJson. An unset value is
     * checked as the empty string.
     */
    public boolean hasSettings(SchoolAccount account) {
        return AppUtils.isValidJson(getUserStringOr(account, AuthenticatorService.oidcConfigKey, ""));
    }

    /**
     * Same steps as createAccount, except that the identity values and the saved session come
     * directly from a FormRole instead of role.toUser().
     */
    public SchoolAccount createAccountFromProfile(FormRole role, String school, String password, List<Role> roles, Bitmap photo, String user, String rawPassword, String username, String mfaCookies) {
        SchoolAccount schoolAccount = new SchoolAccount(school, username, SyncConfig.syncAuthority);
        AuthenticatorService authService = new AuthenticatorService();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager.addAccountExplicitly(schoolAccount.getAccount(), client.encrypt(password), null)) {
            ContentResolver.setIsSyncable(schoolAccount.getAccount(), SyncConfig.packageName, 1);
            ContentResolver.setSyncAutomatically(schoolAccount.getAccount(), SyncConfig.packageName, true);
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            accountManager.setUserData(schoolAccount.getAccount(), keys[0], role.getName());
            accountManager.setUserData(schoolAccount.getAccount(), keys[1], String.valueOf(role.getType()));
            accountManager.setUserData(schoolAccount.getAccount(), keys[2], String.valueOf(role.getPrimusId()));
            accountManager.setUserData(schoolAccount.getAccount(), keys[3], role.getFormKey());
            setPasswordEncrypted(schoolAccount, rawPassword);
            accountManager.setUserData(schoolAccount.getAccount(), keys[6], new Gson().toJson(MigrationState.createDefault()));
            if (photo == null) {
                accountManager.setUserData(schoolAccount.getAccount(), keys[7], "");
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                accountManager.setUserData(schoolAccount.getAccount(), keys[7], Base64.encodeToString(byteArray, Base64.DEFAULT));
            }

            accountManager.setUserData(schoolAccount.getAccount(), keys[8], user);
            accountManager.setUserData(schoolAccount.getAccount(), keys[9], username);
            accountManager.setUserData(schoolAccount.getAccount(), keys[10], new Gson().toJson(null));
            accountManager.setUserData(schoolAccount.getAccount(), keys[11], String.valueOf(false));


            accountManager.setUserData(schoolAccount.getAccount(), keys[12], "[]");
            accountManager.setUserData(schoolAccount.getAccount(), keys[18], "false");
            accountManager.setUserData(schoolAccount.getAccount(), keys[19], "false");
            accountManager.setUserData(schoolAccount.getAccount(), keys[23], "auto");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custMsgShowDisabledKey, "both");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custFtdHideExpiredKey, "true");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.custExamsStyleKey, "categorized");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.minimalisticNotifKey, "true");
            accountManager.setUserData(schoolAccount.getAccount(), AuthenticatorService.mfaCookiesKey, mfaCookies);
            dao.replaceRoles(roles, schoolAccount);
            authService.enablePeriodicSync(schoolAccount.getAccount());
            saveCurrentSession(role, schoolAccount.user);
            return schoolAccount;
        }
        return null;
    }

    public boolean hasAccounts() {
        return getAccounts().length > 0;
    }

    /**
     * Creates the account without MFA cookies, then stores the provider as Gson JSON and the
     * serialised AuthState. These writes happen only after the account exists, so hasSettings is
     * false for it until they finish. Nothing is written if createAccount returns null.
     */
    public SchoolAccount createAccountWithSettings(Role role, String school, String password, List<Role> roles, Bitmap photo, String user, String rawPassword, String username, OidcProvider oidcProvider, AuthState authState) {
        SchoolAccount account = createAccount(role, school, password, roles, photo, user, rawPassword, username, null);
        if (account == null) {
            return null;
        }
        putUserData(AuthenticatorService.oidcConfigKey, new Gson().toJson(oidcProvider), account);
        putUserData(AuthenticatorService.oidcSessionKey, authState.jsonSerializeString(), account);
        return account;
    }

    /**
     * Treats the current account as a child account when its user field contains the text of the
     * alrara_child_wilmaserver_domain string resource. Returns false when there is no account.
     */
    public boolean isChildAccountCurrent() {
        SchoolAccount account = getCurrentAccount();
         if (account == null) return false;
         return account.user.contains(context.getString(R.string.alrara_child_wilmaserver_domain));
    }

    /**
     * FormRole counterpart of createAccountWithSettings, built on createAccountFromProfile, with
     * the same OIDC writes after creation.
     */
    public SchoolAccount createAccountFromProfileWithSettings(FormRole role, String school, String password, List<Role> roles, Bitmap photo, String user, String rawPassword, String username, OidcProvider oidcProvider, AuthState authState) {
        SchoolAccount account = createAccountFromProfile(role, school, password, roles, photo, user, rawPassword, username, null);
        if (account == null) {
            return null;
        }
        putUserData(AuthenticatorService.oidcConfigKey, new Gson().toJson(oidcProvider), account);
        putUserData(AuthenticatorService.oidcSessionKey, authState.jsonSerializeString(), account);
        return account;
    }

    /**
     * Same substring test as isChildAccountCurrent, applied to the given account; a null account
     * throws NullPointerException.
     */
    public boolean isChildAccount(SchoolAccount account) {
        return account.user.contains(context.getString(R.string.alrara_child_wilmaserver_domain));
    }

    /**
     * Registers the account with an encrypted password only: no user data, sync settings or roles
     * are written. The boolean result of addAccountExplicitly is not checked.
     */
    public void addAccount(SchoolAccount account, String raw) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(account.getAccount(), client.encrypt(raw), null);
    }

    /**
     * A null account is ignored. This method uses the context passed in, not the stored one. In
     * both branches AccountSyncer.syncAccount runs before removal; any exception is printed and
     * removal goes ahead.
     */
    public void removeAccount(Context context, SchoolAccount account) {
        if (account == null) {
            return;
        }
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Before API 22, removal uses the asynchronous removeAccount with no callback, so the sync
        // flags are cleared whatever the outcome. From API 22, removeAccountExplicitly runs
        // synchronously, and a false result returns early, leaving the sync flags as they were.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                AccountSyncer.syncAccount(context, account);
            } catch (Exception e) {
                e.printStackTrace();
            }
            accountManager.removeAccount(account.getAccount(), null, null);

            ContentResolver.setIsSyncable(account.getAccount(), SyncConfig.packageName, 0);
            ContentResolver.setSyncAutomatically(account.getAccount(), SyncConfig.packageName, false);

            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // removePeriodicSync matches on account, authority and extras, so only a periodic sync
            // registered with empty extras is removed.
            ContentResolver.removePeriodicSync(account.getAccount(), SyncConfig.packageName, Bundle.EMPTY);


        } else {
            try {
                AccountSyncer.syncAccount(context, account);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!accountManager.removeAccountExplicitly(account.getAccount())) {
                return;
            }
            ContentResolver.setIsSyncable(account.getAccount(), SyncConfig.packageName, 0);
            ContentResolver.setSyncAutomatically(account.getAccount(), SyncConfig.packageName, false);

            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.removePeriodicSync(account.getAccount(), SyncConfig.packageName, Bundle.EMPTY);
        }
    }

    /**
     * AccountManager.renameAccount runs asynchronously and has no callback here. The returned
     * SchoolAccount is built from newName and the old type without waiting for or checking the
     * rename.
     */
    public SchoolAccount renameAccount(SchoolAccount account, String newName) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.renameAccount(account.getAccount(), newName, null, null);
        return new SchoolAccount(newName, account.getAccount().type);
    }

    /**
     * Overwrites the stored OIDC session through putUserData, so the key must be listed in keys.
     */
    public void setAuthState(SchoolAccount account, AuthState authState) {
        putUserData(AuthenticatorService.oidcSessionKey, authState.jsonSerializeString(), account);
    }

    /**
     * The current account is valid only when one exists and RoleStore reports roles for it.
     */
    public boolean isCurrentAccountValid() {
        if (getCurrentAccount() == null) {
            return false;
        }
        return dao.hasRoles(getCurrentAccount());
    }

    /**
     * Stores the account's profile, converted to a FormRole, as the current-user record. Unlike
     * setCurrentUser and saveCurrentSession, the domain is written without passing through
     * normalizeDomain.
     */
    public void setCurrentAccount(SchoolAccount account) {
        client.getPreferences().edit()
                .putString("currentUser", new Gson().toJson(getProfileFor(account).toFormRole()))
                .putString("currentUserDomain", account.user)
                .apply();
    }

    public boolean isValid(SchoolAccount account) {
        return dao.hasRoles(account);
    }

    /**
     * Stores any Role as the current-user record. If normalizeDomain throws, the error is printed
     * and the unnormalised user is stored.
     */
    public void setCurrentUser(Role role, String user) {
        try {
            user = WilmaClient2.normalizeDomain(user);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        client.getPreferences().edit()
                .putString("currentUser", new Gson().toJson(role))
                .putString("currentUserDomain", user)
                .apply();
    }

    /**
     * Enables periodic sync for the account through a new AuthenticatorService and changes nothing
     * else.
     */
    public void clearSession(SchoolAccount account) {
        AuthenticatorService authService = new AuthenticatorService();
        authService.enablePeriodicSync(account.getAccount());

    }

    /**
     * Writes the record that loadCurrentAccount reads: the FormRole as JSON under currentUser and
     * the normalised domain under currentUserDomain. apply() saves to disk asynchronously, but
     * reads from the same preferences see the new values at once.
     */
    public void saveCurrentSession(FormRole role, String user) {
        try {
            user = WilmaClient2.normalizeDomain(user);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        client.getPreferences().edit()
                .putString("currentUser", new Gson().toJson(role))
                .putString("currentUserDomain", user)
                .apply();
    }

    /**
     * Replaces the encrypted AccountManager password, the value getPassword decrypts. The
     * cookiesKey entry is left as it is.
     */
    public void setPassword(String raw, SchoolAccount account) {
        AccountManager accountManager = ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE));
        accountManager.setPassword(account.getAccount(), client.encrypt(raw));
    }

    /**
     * Encrypts raw and stores it under cookiesKey through putAccountData; getDecryptedPassword
     * reverses this.
     */
    public void setPasswordEncrypted(SchoolAccount account, String raw) {
        putAccountData(AuthenticatorService.cookiesKey, client.encrypt(raw), account);
    }

    /**
     * Rechecks the account's server session and reports through listener. With valid OIDC
     * settings, it refreshes tokens through AppAuth and hands the result to handleAuthResult; a
     * stored session that fails to parse is reported with code 666. Without settings, it starts a
     * school login and, when that reports a login status, logs in with the decrypted account
     * password. The profile's original server URL is passed to each login call.
     */
    public void checkSession(SchoolAccount account, LoginListener listener) {
        ChildProfile profile = buildProfile(account);
        if (hasSettings(account)) {
            AuthorizationService auth = new AuthorizationService(context);
            try {
                AuthState authState = AuthState.jsonDeserialize(getUserString(account, AuthenticatorService.oidcSessionKey));
                OidcProvider provider = new Gson().fromJson(getUserString(account, AuthenticatorService.oidcConfigKey), OidcProvider.class);
                // performActionWithFreshTokens refreshes tokens only when needed and calls back
                // asynchronously. The callback's arguments go to handleAuthResult unchanged.
                authState.performActionWithFreshTokens(auth, (idToken, state, ex) -> {
                    handleAuthResult(listener, profile, provider, idToken, state, ex);
                });
            } catch (JSONException e) {
                e.printStackTrace();
                HashMap<String, String> errors = new HashMap<>();
                errors.put("JSONException", e.getMessage());
                listener.onError(errors, 666);
            }
        } else {
            // As in handleAuthResult, a direct success from this first call is not forwarded; only
            // the onLoginStatus path continues.
            client.loginWithSchool(new LoginListener() {
                @Override
                public void onLoginSuccess(String message, LoginResponse response, int code) {

                }

                @Override
                public void onError(HashMap<String, String> errors, int code) {
                    listener.onError(errors, code);
                }

                @Override
                public void onLoginStatus(String username, String password, int code) {
                    // Passes the value of getPassword together with the username and
                    // password handed back by onLoginRequired.
                    client.loginWithCredentials(new LoginListener() {
                        @Override
                        public void onLoginSuccess(String message, LoginResponse response, int code) {
                            listener.onLoginSuccess(message, response, code);
                        }

                        @Override
                        public void onError(HashMap<String, String> errors, int code) {
                            listener.onError(errors, code);
                        }

                        @Override
                        public void onLoginStatus(String username, String password, int code) {

                        }
                    }, profile.getOrigServerUrl(), account.school, getPassword(account), username, password);
                }
            }, account.school, profile.getOrigServerUrl());
        }

    }

    /**
     * Writes to the current account by index into keys. It does nothing when there is no current
     * account and routes cookiesKey through encryption. A null value throws NullPointerException,
     * and an index outside keys throws ArrayIndexOutOfBoundsException.
     */
    public void setKeyValueByIndex(int index, String value) {
        SchoolAccount account = getCurrentAccount();
        AccountManager accountManager = ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE));
        if (account == null || accountManager == null) {
        } else {
            if (keys[index] == null || value == null) {
                throw new NullPointerException("Objects key or value might be null, can't proceed");
            }
            if (keys[index].equals(AuthenticatorService.cookiesKey)) {
                setPasswordEncrypted(account, value);
                return;
            }
            if (!Arrays.asList(keys).contains(keys[index])) {
                throw new IllegalStateException("Key number" + index + " is not supported by API!");
            }
            accountManager.setUserData(account.getAccount(), keys[index], value);
        }
    }

    /**
     * Key-name counterpart of setKeyValueByIndex, with the same silent no-op when there is no
     * current account and the same exceptions for a null or unlisted key.
     */
    public void setCurrentKeyValue(String key, String value) {
        SchoolAccount account = getCurrentAccount();
        AccountManager accountManager = ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE));
        if (account == null || accountManager == null) {
        } else {
            if (key == null || value == null) {
                throw new NullPointerException("Objects key or value might be null, can't proceed");
            }
            if (key.equals(AuthenticatorService.cookiesKey)) {
                setPasswordEncrypted(account, value);
                return;
            }
            if (!Arrays.asList(keys).contains(key)) {
                throw new IllegalStateException("Key number" + key + " is not supported by API!");
            }
            accountManager.setUserData(account.getAccount(), key, value);
        }
    }

    /**
     * Main checked write path. A null key or value throws NullPointerException, cookiesKey is
     * encrypted through setPasswordEncrypted, an unlisted key throws IllegalStateException, and
     * any other value is stored as given.
     */
    public void putUserData(String key, String value, SchoolAccount account) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (key == null || value == null) {
            throw new NullPointerException("Objects key or value might be null, can't proceed");
        }
        if (key.equals(AuthenticatorService.cookiesKey)) {
            setPasswordEncrypted(account, value);
            return;
        }
        if (!Arrays.asList(keys).contains(key)) {
            throw new IllegalStateException("Key" + key + " is not supported by API!");
        }
        accountManager.setUserData(account.getAccount(), key, value);

    }

    /**
     * Compares SchoolAccount.getEncodedName for exact equality. The first match in getAccounts
     * order wins, and null is returned when none matches.
     */
    public SchoolAccount findByKey(String key) {
        for (SchoolAccount account : getAccounts()) {
            if (account.getEncodedName().equals(key)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Compares the AccountManager account name for exact equality, and returns null when no
     * account matches.
     */
    public SchoolAccount findByAccountName(String accountName) {
        for (SchoolAccount account : getAccounts()) {
            if (account.getAccount().name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Wraps every AccountManager account of type SyncConfig.syncAuthority in a SchoolAccount,
     * keeping AccountManager's order. The array is empty, not null, when there are none.
     */
    public SchoolAccount[] getAccounts() {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        List<SchoolAccount> accounts = new ArrayList<>();
        for(Account account : accountManager.getAccountsByType(SyncConfig.syncAuthority))
        {
            accounts.add(new SchoolAccount(account));
        }
        return accounts.toArray(new SchoolAccount[0]);
    }

    public WilmaClient2 getApiClient() { return client;}

    /**
     * Current-account profile with the selected child applied. Index 10 chooses a child through
     * RoleStore, or "null" falls back to the first stored role. That role's name, type, id, form
     * key and photo replace the account's own. The role's slug plus a slash is appended to user,
     * e.g. user "u/" with slug "s" becomes "u/s/", while origUser stays "u/".
     */
    public ChildProfile getMergedCurrentProfile() {
        SchoolAccount account = getCurrentAccount();
        if(account == null) {
            return null;
        }
        List<Role> children = getChildren(account);
        String cookies = getUserValue(account, 5);
        String user = getUserValue(account, 9);
        String origUser = getUserValue(account, 9);
        String mfaCookies = getUserString(account,  AuthenticatorService.mfaCookiesKey);
        if(mfaCookies.length() > 0) {
            try {
                List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
                List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
                if(mfaCookiesList.size() > 0){
                    rawCookies.addAll(mfaCookiesList);
                    StringBuilder cookieList = new StringBuilder();
                    for (HttpCookie httpCookie : rawCookies) {
                        cookieList.append(httpCookie.toString());
                        cookieList.append(";");
                    }
                    cookies = cookieList.toString() ;
                }
            }catch (Exception ignore){}

        }
        String formKey = getUserValue(account, 3);
        String name = getUserValue(account, 0);
        // Unlike the other builders, these parses have no catch, so a missing type or id throws
        // NumberFormatException to the caller.
        int type = Integer.parseInt(getUserValue(account, 1));
        int primusId = Integer.parseInt(getUserValue(account, 2));
        Bitmap photo = LoginResponse.decodePhoto(getCurrentUserValue(7));
        if (!children.isEmpty()) {
            String currentChildSerialized = getUserValue(account,10);
            // If RoleStore returns null or the JSON is malformed, the exception is printed and the
            // account's own values are kept. The first failing call comes before any assignment,
            // so no field is half-replaced.
            try {
                if(!currentChildSerialized.equals("null")) {
                    Role role = dao.getRole(new Gson().fromJson(currentChildSerialized, Role.class), account);
                    name = role.getName();
                    type = role.getType();
                    primusId = role.getPrimusId();
                    user += role.getSlugOrEmpty() + "/";
                    formKey = role.getFormKey();
                    photo = role.getPhoto();
                } else {
                    Role role = children.get(0);
                    name = role.getName();
                    type = role.getType();
                    primusId = role.getPrimusId();
                    user += role.getSlugOrEmpty() + "/";
                    formKey = role.getFormKey();
                    photo = role.getPhoto();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Builds the profile checkSession uses for any account, applying the selected child the same
     * way as getMergedCurrentProfile. Here a null from RoleStore.getRole keeps the account's
     * values, and a failed type or id parse leaves -1. Malformed child JSON, however, is not
     * caught.
     */
    public ChildProfile buildProfile(SchoolAccount account) {
        List<Role> children = getChildren(account);
        String cookies = getUserValue(account, 5);
        String user = getUserValue(account, 9);
        String origUser = getUserValue(account, 9);
        String formKey = getUserValue(account, 3);
        String name = getUserValue(account, 0);
        String mfaCookies = getUserString(account,  AuthenticatorService.mfaCookiesKey);
        if(mfaCookies.length() > 0) {
            try {
                List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
                List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
                if(mfaCookiesList.size() > 0){
                    rawCookies.addAll(mfaCookiesList);
                    StringBuilder cookieList = new StringBuilder();
                    for (HttpCookie httpCookie : rawCookies) {
                        cookieList.append(httpCookie.toString());
                        cookieList.append(";");
                    }
                    cookies = cookieList.toString() ;
                }
            }catch (Exception ignore){}

        }
        int type = -1;
        int primusId = -1;
        try {
            type = Integer.parseInt(getUserValue(account,1));
            primusId = Integer.parseInt(getUserValue(account, 2));
        } catch (Exception ignored) {
        }
        Bitmap photo = LoginResponse.decodePhoto(getCurrentUserValue(7));

        if (!children.isEmpty()) {
            String currentChildSerialized = getUserValue(account,10);
            if(!currentChildSerialized.equals("null")) {
                Role role = dao.getRole(new Gson().fromJson(currentChildSerialized, Role.class), account);
                if (role != null) {
                    name = role.getName();
                    type = role.getType();
                    primusId = role.getPrimusId();
                    user += role.getSlugOrEmpty() + "/";
                    formKey = role.getFormKey();
                    photo = role.getPhoto();
                }
            } else {
                    Role role = children.get(0);
                    name = role.getName();
                    type = role.getType();
                    primusId = role.getPrimusId();
                    user += role.getSlugOrEmpty() + "/";
                    formKey = role.getFormKey();
                    photo = role.getPhoto();
                }
            }

        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Applies the given childRole instead of the stored selection, but only when the account has
     * stored roles. With no roles, or a null childRole, the account's own values are used.
     */
    public ChildProfile buildProfileWith(SchoolAccount account, Role childRole) {
        List<Role> children = getChildren(account);
        String cookies = getUserValue(account, 5);
        String user = getUserValue(account, 9);
        String origUser = getUserValue(account, 9);
        String mfaCookies = getUserString(account,  AuthenticatorService.mfaCookiesKey);
        if(mfaCookies.length() > 0) {
            try {
                List<HttpCookie> rawCookies = HttpCookie.parse(cookies);
                List<HttpCookie> mfaCookiesList = HttpCookie.parse(mfaCookies);
                if(mfaCookiesList.size() > 0){
                    rawCookies.addAll(mfaCookiesList);
                    StringBuilder cookieList = new StringBuilder();
                    for (HttpCookie httpCookie : rawCookies) {
                        cookieList.append(httpCookie.toString());
                        cookieList.append(";");
                    }
                    cookies = cookieList.toString() ;
                }
            }catch (Exception ignore){}

        }
        String formKey = getUserValue(account, 3);
        String name = getUserValue(account, 0);
        int type = -1;
        int primusId = -1;
        try {
            type = Integer.parseInt(getUserValue(account,1));
            primusId = Integer.parseInt(getUserValue(account, 2));
        } catch (Exception ignored) {
        }
        Bitmap photo = LoginResponse.decodePhoto(getCurrentUserValue(7));

        if (childRole != null && !children.isEmpty()) {
            Role role = childRole;
            name = role.getName();
            type = role.getType();
            primusId = role.getPrimusId();
            user += role.getSlugOrEmpty() + "/";
            formKey = role.getFormKey();
            photo = role.getPhoto();
        }

        return new ChildProfile(cookies, user, origUser, formKey, name, photo, type, primusId);
    }

    /**
     * Index-based reader for the current account. keys[index] decides whether to decrypt, while
     * the lookup itself uses AuthenticatorService.allKeys[index]; both point to the same array
     * unless keys has been reassigned. On the non-cookie path, an out-of-range index, no current
     * account or an unset value gives the empty string.
     */
    public String getCurrentUserValue(int index) {
        String value = "";
        try {
            if(keys[index].equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(getCurrentAccount());
                return value;
            }
            value = getAccountManager().getUserData(getCurrentAccount().getAccount(), AuthenticatorService.allKeys[index]);
            if (value == null) {
                value = "";
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Same as getCurrentUserValue, but for the given account rather than the current one.
     */
    public String getUserValue(SchoolAccount account, int index) {
        String value = "";
        try {
            if(keys[index].equals(AuthenticatorService.cookiesKey)){
                value = getDecryptedPassword(account);
                return value;

            }
            value = getAccountManager().getUserData(account.getAccount(), AuthenticatorService.allKeys[index]);
            if (value == null) {
                value = "";
            }
        } catch (Exception ignored) {
        }
        return value;
    }
}
