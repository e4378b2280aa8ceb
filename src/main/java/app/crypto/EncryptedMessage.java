/*
 * Carries an encrypted message in one of two modes. The five-argument constructor fills the cipher
 * fields and marks the message structured. The one-argument constructor keeps only a raw string,
 * which KeyManager uses for error text. toString turns either mode into JSON, and getDisplayHtml
 * wraps that JSON in HTML so the payload can travel inside a message body next to a readable
 * notice.
 */
package app.crypto;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import org.json.JSONArray;
import org.json.JSONObject;

public class EncryptedMessage {

    /**
     * The SerializedName values match the field names, so the Gson fallback writes the same keys
     * as the JSON built by hand in toString.
     */
    @SerializedName("encryptMethod")
    private String encryptMethod;
    @SerializedName("ivKey")
    private String ivKey;
    @SerializedName("message")
    private String message;
    @SerializedName("recipientKeys")
    private List<String> recipientKeys;

    @SerializedName("recipientKeychains")
    private List<String> recipientKeychains;

    /**
     * Raw and structured have no annotation, but Gson still serializes them in the fallback path.
     * A raw message therefore comes out with both keys and, by Gson's default, without its null
     * fields.
     */
    private String raw;
    private boolean structured = false;

    public EncryptedMessage(String encryptMethod,
                            String message,
                            List<String> recipientKeys,
                            List<String> recipientKeychains,
                            String ivKey) {
        this.encryptMethod = encryptMethod;
        this.message = message;
        this.recipientKeys = recipientKeys;
        this.recipientKeychains = recipientKeychains;
        this.ivKey = ivKey;
        this.structured = true;
    }

    public EncryptedMessage(String raw) {
        this.raw = raw;
        this.structured = false;
    }

    public String getRaw() {
        return raw;
    }

    public String getIvKey() {
        return ivKey;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipientKeys() {
        return recipientKeys;
    }

    public String getEncryptMethod() {
        return encryptMethod;
    }

    public boolean isStructured() {
        return structured;
    }

    /**
     * The JSON sits in a paragraph with zero font size and the encryptedMessage class, so it is
     * hidden from view but kept in the markup. A bilingual disclaimer with a download link follows
     * it.
     */
    public String getDisplayHtml() {
        return "<p><p style='font-size:0em;' class='encryptedMessage'>" + toString() + "</p><p class='wilma-disclaimer'>T\u00e4m\u00e4 viesti on salattu, avaa viesti <a href='https://app.example/dl/'>Wilma Plus</a> sovelluksessa n\u00e4hd\u00e4\u00e4ksesi sis\u00e4ll\u00f6n. <br> This message is encrypted. Open this message in <a href='https://app.example/dl/'>Wilma Plus</a> to see the content.</p></p>";
    }

    /**
     * Writes the structured fields in order. For a raw message the null key lists make the loops
     * throw, so the catch falls back to Gson serializing the whole object.
     */
    @Override
    public String toString() {
        try {
            JSONObject rootObject = new JSONObject();

            rootObject.put("encryptMethod", this.getEncryptMethod());
            rootObject.put("message", this.getMessage());
            JSONArray recipientKeys = new JSONArray();
            JSONArray recipientKeyChains = new JSONArray();
            for (String recKey : this.recipientKeys)
                recipientKeys.put(recKey);

            for (String recKey : this.recipientKeychains)
                recipientKeyChains.put(recKey);

            rootObject.put("recipientKeys", recipientKeys);
            rootObject.put("recipientKeychains", recipientKeyChains);
            rootObject.put("ivKey", this.getIvKey());
            return rootObject.toString();
        } catch (Exception e) {
            return new Gson().toJson(this).trim();
        }
    }
}
