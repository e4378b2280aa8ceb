/*
 * Holds the registration fields as a fixed JSON body. Every value is a String, the PIN and phone
 * included, so all of them are sent as text.
 */
package requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the Ceepos registration (AuthApi.register). The keys are those of the UserInfo the
 * service answers with; the four-digit PIN is the user's shop password.
 */
public class RegisterRequest {
    @SerializedName("firstName")
    private final String firstName;

    @SerializedName("lastName")
    private final String lastName;

    @SerializedName("email")
    private final String email;

    @SerializedName("password")
    private final String password;

    @SerializedName("shopPassword")
    private final String shopPassword;

    @SerializedName("phone")
    private final String phone;

    /**
     * All six parameters are Strings, in the order first name, last name, email, password, shop
     * password, phone; swapping two compiles without error and sends the wrong values.
     */
    public RegisterRequest(String firstName, String lastName, String email, String password, String shopPassword, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.shopPassword = shopPassword;
        this.phone = phone;
    }
}
