/*
 * P2P action message with the START_DATA_KEY_EXCHANGE code. It carries a SignedMessage serialized
 * under "encryptedKey" and passes true to the base constructor, like the other messages here that
 * carry fields.
 */
package app.messages;

import app.wifip2p.P2pActionMessage;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;

import crypto.SignedMessage;

import com.google.gson.annotations.SerializedName;

public class StartDataKeyExchangeMessage extends P2pActionMessage {
    @SerializedName("encryptedKey")
    private SignedMessage encryptedKey;

    public StartDataKeyExchangeMessage(SignedMessage encryptedKey) {
        super(ActionCode.START_DATA_KEY_EXCHANGE, true);
        this.encryptedKey = encryptedKey;
    }

    public SignedMessage getEncryptedKey() {
        return encryptedKey;
    }
}
