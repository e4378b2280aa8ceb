/*
 * P2P action message with the CANCEL_KEY_EXCHANGE code. It serializes the given date as epoch
 * milliseconds under "timestamp" and passes true to the base constructor.
 */
package app.messages;

import app.wifip2p.P2pActionMessage;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CancelKeyExchangeMessage extends P2pActionMessage {
    @SerializedName("timestamp")
    private long timestamp;

    public CancelKeyExchangeMessage(Date date) {
        super(ActionCode.CANCEL_KEY_EXCHANGE, true);
        this.timestamp = date.getTime();
    }
}
