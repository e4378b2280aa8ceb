/*
 * Holds a signature, a key and a message under Gson names; the signature and key are Base64 text
 * decoded on each call, while the message is returned as the stored string with no decoding.
 */
package crypto;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

public class SignedMessage {
    @SerializedName("signature")
    private String signature;

    @SerializedName("key")
    private String key;

    @SerializedName("message")
    private String message;

    public SignedMessage(String signature, String key, String message) {
        this.signature = signature;
        this.key = key;
        this.message = message;
    }


    public String getKey() {
        return key;
    }

    public byte[] getKeyBytes() {
        return Base64.decode(this.key, Base64.DEFAULT);
    }

    public String getMessage() {
        return message;
    }

    public byte[] getSignatureBytes() {
        return Base64.decode(this.signature, Base64.DEFAULT);
    }

}
