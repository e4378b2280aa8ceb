package account2;

import android.accounts.Account;

import androidx.annotation.Nullable;

import java.net.URISyntaxException;

import app.wilma.WilmaClient2;

/***
 * SchoolAccount class is a wrapper class for Android's Account class
 */
public class SchoolAccount {

    /**
     * Separator to separate HOST and USERNAME in strings
     */
    private static String separator = ":";

    /**
     * School (host) name
     */
    public String school = null;

    /**
     * Username/Unique student (user) name
     */
    public String user = null;

    /**
     * type of account
     */
    public final String type;

    /**
     * Raw account name, which is school + separator + user
     */
    public final String name;

    /**
     * Android account wrapped by this class
     */
    private Account account = null;

    /**
     * Creates class from Account class
     *
     * @param account account object to wrap by this class
     */
    public SchoolAccount(Account account) {
        this.account = account;
        this.name = account.name;
        this.type = account.type;
        // Extract school and user from account name
        parseName(this.name);
    }

    /***
     * Create school account from given account name and type
     * @param name account name
     * @param type account type
     */
    public SchoolAccount(String name, String type) {
        this.account = new Account(name, type);
        this.name = this.account.name;
        this.type = this.account.type;
        // Extract school and user from account name
        parseName(name);
    }

    /***
     * Create school account from school name, user name and account type
     * @param school server or school name
     * @param user username or student name
     * @param type type of account
     */
    public SchoolAccount(String school, String user, String type) {
        // The user part is encoded before it goes into the account name, so name, and the user
        // field parsed from it, hold the encoded form.
        this.account = new Account(encodeAccountName(school, user), type);
        this.name = this.account.name;
        this.type = this.account.type;
        // Extract school and user from account name
        parseName(this.name);
    }

    /***
     * Parse name and set user and school info
     * @param name account name
     */
    private void parseName(String name) {
        // A null name leaves school and user unchanged.
        if (name == null) return;
        // split raw name in to school and user segments
        String[] raw = name.split(separator);
        if (raw.length < 2) return;
        // The fields are only assigned here, never cleared, so an earlier parse result survives a
        // later one that fails.
        this.school = raw[0];
        this.user = raw[1];
    }

    /***
     * Creates encoded full account name. host:username
     * to support special chars like space on names account name is encoded
     * @param school server or school name
     * @param user username or student name
     * @return name as host:user where is user is encoded
     */
    public static String encodeAccountName(String school, String user) {
        // On failure this falls back to the unencoded user name, and the error is only logged.
        try {
            return school + separator + WilmaClient2.normalizeDomain(user);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return school + separator + user;
        }
    }

    /***
     * Gets encoded account name
     * @return account name as host:user where user is encoded to support special chars
     */
    public String getEncodedName() {
        // Built from the parsed fields rather than from name, so it reflects whatever parseName
        // last stored.
        try {
            return school + separator + WilmaClient2.normalizeDomain(user);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return school + separator + user;
        }
    }

    /***
     * Gets account interface
     * @return Android account.
     */
    public Account getAccount() {
        return account;
    }

    /***
     * Check whether this account is valid and has both school and account name available and not null
     * @return true if this account complete, and false if not
     */
    public boolean isComplete() {
        // Re-parses the wrapped account's name on each call before checking both parts.
        parseName(account.name);
        return user != null && school != null;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality uses only the raw name; type is not compared.
        if (obj == null) return false;
        if (!(obj instanceof SchoolAccount)) return false;
        SchoolAccount other = (SchoolAccount) obj;
        // check with equality
        return other.name.equals(this.name);
    }
}
