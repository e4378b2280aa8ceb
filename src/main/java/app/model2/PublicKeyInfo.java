package app.model2;

import java.io.Serializable;

/**
 * Has only the implicit no-argument constructor and no setters.
 */
public class PublicKeyInfo implements Serializable {
    @ej.c_2("publicKey")
    private String publicKey;
    @ej.c_2("userID")
    private String userId;
    @ej.c_2("publishDate")
    private String publishDate;

    public String getPublicKey() {
        return publicKey;
    }

    public String getUserId() {
        return userId;
    }
}
