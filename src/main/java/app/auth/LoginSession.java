/*
 * Holds one signed-in account for Gson and Java serialization: the name and password given at
 * login, the object returned by the login call, and the profile fetched for the user. The
 * credentials are set only by the constructor, while the login response and the profile have
 * setters so they can be replaced later.
 */
package app.auth;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class LoginSession implements Serializable {
    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("authResponse")
    private app.model4.LoginSession authResponse;

    @SerializedName("userInfo")
    private UserInfo userInfo;

    /**
     * The loginResponse argument is stored in authResponse, the field that its getter and setter
     * use.
     */
    public LoginSession(String username, String password, app.model4.LoginSession loginResponse, UserInfo userInfo) {
        this.username = username;
        this.password = password;
        this.authResponse = loginResponse;
        this.userInfo = userInfo;
    }

    public app.model4.LoginSession getAuthResponse() {
        return authResponse;
    }

    public String getPassword() {
        return password;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUsername() {
        return username;
    }

    public void setAuthResponse(app.model4.LoginSession authResponse) {
        this.authResponse = authResponse;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
