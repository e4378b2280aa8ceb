/*
 * Holds an encrypted payload as Base64 text for the IV and ciphertext, plus the SecretKey object,
 * with a Gson name for each field. The byte getters decode with Base64.DEFAULT on every call,
 * return a new array each time, and throw IllegalArgumentException on malformed text.
 */
package crypto;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import javax.crypto.SecretKey;

public class EncryptedMessage {
    @SerializedName("encodedIV")
    private String encodedIv;

    @SerializedName("message")
    private String message;

    @SerializedName("secretKey")
    private SecretKey secretKey;

    public EncryptedMessage(String encodedIv, String message, SecretKey secretKey) {
        this.encodedIv = encodedIv;
        this.message = message;
        this.secretKey = secretKey;
    }


    public byte[] getIvBytes() {
        return Base64.decode(this.encodedIv, Base64.DEFAULT);
    }

    public byte[] getMessageBytes() {
        return Base64.decode(this.message, Base64.DEFAULT);
    }

    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }
}
