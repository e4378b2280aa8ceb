/*
 * Holds a public key string published for a user id, plus a publish date kept as text; getters
 * expose the key and the user id.
 */
package app.model2;

import java.io.Serializable;

public class PublicKeyInfo implements Serializable {
    @com.google.gson.annotations.SerializedName("publicKey")
    private String publicKey;
    @com.google.gson.annotations.SerializedName("userID")
    private String userId;
    @com.google.gson.annotations.SerializedName("publishDate")
    private String publishDate;

    public String getPublicKey() {
        return publicKey;
    }

    public String getUserId() {
        return userId;
    }
}
