/*
 * Holds the outcome of a decryption: the one-argument constructor records only an error with
 * success false, and the two-argument one stores key and content with success true.
 */
package app.crypto;

public class DecryptResult {
    private String key;
    private String content;
    private boolean success;
    private String error;

    public DecryptResult(String error) {
        this.error = error;
        this.success = false;
    }

    public DecryptResult(String key, String content) {
        this.key = key;
        this.content = content;
        this.success = true;
    }

    public String getContent() {
        return content;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }
}
