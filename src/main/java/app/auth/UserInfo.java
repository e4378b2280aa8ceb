/*
 * Gson and serializable model of a user profile, with each field bound to the JSON key of the same
 * name. Only the identifier, first and last name and active provider have getters. The email,
 * verification flag, phone, shop password and active seller are read from JSON but not exposed
 * here.
 */
package app.auth;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class UserInfo implements Serializable {
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("emailVerified")
    private boolean emailVerified;

    @SerializedName("phone")
    private String phone;

    @SerializedName("shopPassword")
    private String shopPassword;

    @SerializedName("activeSeller")
    private String activeSeller;

    @SerializedName("activeProvider")
    private String activeProvider;

    public String getActiveProvider() {
        return activeProvider;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUuid() {
        return uuid;
    }
}
