/*
 * Serialized with Gson under the keyPair and keyId names, so both names are part of the LoginData
 * format and must stay stable.
 */
package keybackup;

import com.google.gson.annotations.SerializedName;

import app.crypto.KeyManager;

/**
 * A message-encryption key pair not yet published to the server, with the key id it is stored
 * under (primus ids, type and encoded server). The data migration carries it in LoginData, and
 * KeyManager.restoreKeys writes it back under the same id.
 */
public class Child {
    /**
     * KeyPairData is KeyManager's own form of the key pair, so Gson must be able to serialize it
     * as well.
     */
    @SerializedName("keyPair")
    private KeyManager.KeyPairData keyPair;

    @SerializedName("keyId")
    private String keyId;

    public Child(KeyManager.KeyPairData keyPair, String keyId) {
        this.keyPair = keyPair;
        this.keyId = keyId;
    }

    public String getKeyId() {
        return keyId;
    }

    public KeyManager.KeyPairData getKeyPair() {
        return keyPair;
    }
}
