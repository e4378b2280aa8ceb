/*
 * Holds the outcome of signing: the one-argument constructor records only an error with success
 * false, and the two-argument one stores key and signature with success true.
 */
package app.crypto;

public class SignResult {
    private String publicKey;
    private String signature;
    private boolean success;
    private String error;

    public SignResult(String error) {
        this.error = error;
        this.success = false;
    }

    /**
     * The first argument is kept as the public key.
     */
    public SignResult(String keyId, String signature) {
        this.publicKey = keyId;
        this.signature = signature;
        this.success = true;
    }

    public String getError() {
        return error;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isSuccess() {
        return success;
    }
}
