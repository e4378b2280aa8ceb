/*
 * Gson-mapped login session: JSON "id" fills sessionId and "userId" the user ID, while "ttl" is
 * read but has no getter.
 */
package app.model4;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class LoginSession implements Serializable {
    @SerializedName("id")
    private String sessionId;

    @SerializedName("ttl")
    private int ttl;

    @SerializedName("userId")
    private String userId;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}
