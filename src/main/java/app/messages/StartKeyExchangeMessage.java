/*
 * P2P action message with the START_KEY_EXCHANGE code. It carries an EncryptedMessage under
 * "encryptedKey" and a timestamp, and passes true to the base constructor. The getters expose both
 * fields on the receiving side.
 */
package app.messages;

import app.wifip2p.P2pActionMessage;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;

import crypto.EncryptedMessage;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StartKeyExchangeMessage extends P2pActionMessage {
    @SerializedName("encryptedKey")
    private EncryptedMessage encryptedKey;

    /**
     * Epoch milliseconds taken from the Date given to the constructor. A null date fails there.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public StartKeyExchangeMessage(EncryptedMessage encryptedKey, Date date) {
        super(ActionCode.START_KEY_EXCHANGE, true);
        this.encryptedKey = encryptedKey;
        this.timestamp = date.getTime();
    }

    public EncryptedMessage getEncryptedKey() {
        return encryptedKey;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
