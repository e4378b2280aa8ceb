/*
 * Holds the two login fields that become the JSON body; the SerializedName keys keep the request
 * the same if the fields are renamed.
 */
package requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the Ceepos login (AuthApi.login). The account is named by its e-mail address: the
 * registration form's username field is the e-mail the service stores for the user.
 */
public class AuthRequest {
    @SerializedName("email")
    private final String email;

    @SerializedName("password")
    private final String password;

    public AuthRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
