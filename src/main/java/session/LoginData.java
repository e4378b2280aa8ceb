package session;

import account2.SchoolAccount;

import com.google.gson.annotations.SerializedName;

import keybackup.Child;

import java.util.HashMap;
import java.util.List;

/***
 * LoginData wraps multiple login info details to a object
 * It contains account, parameters, password and children
 */
public class LoginData {

    /***
     * Login parameters
     */
    @SerializedName("params")
    private HashMap<String, String> params;

    /***
     * Account used for login
     */
    @SerializedName("account")
    private SchoolAccount account;

    /**
     * Password for login
     */
    @SerializedName("password")
    private String password;

    /***
     * Children/students which information is available in this account
     */
    private List<Child> children;

    /***
     * Creates full LoginData object
     * @param account account
     * @param parameters login parameters
     * @param password login password
     * @param children list of children or students information available in this account
     */
    public LoginData(SchoolAccount account, HashMap<String, String> parameters, String password, List<Child> children) {
        // Stores the given references directly. No copies are made, and no argument is checked for
        // null.
        this.account = account;
        this.params = parameters;
        this.password = password;
        this.children = children;
    }

    /***
     * Gets login parameters
     * @return login parameters
     */
    public HashMap<String, String> getParams() {
        // Returns the same map instance given to the constructor, so changes made through it are
        // visible to every holder of this object.
        return params;
    }

    /***
     * Gets list of children or students available on this account
     * @return list of children or students info
     */
    public List<Child> getChildren() {
        // Returns the list given to the constructor, not a copy.
        return children;
    }

    /***
     * Gets account details
     * @return account object
     */
    public SchoolAccount getAccount() {
        return account;
    }

    /***
     * Gets password
     * @return password for this account
     */
    public String getPassword() {
        return password;
    }
}
