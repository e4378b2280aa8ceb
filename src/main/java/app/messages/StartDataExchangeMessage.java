/*
 * P2P action message with the START_DATA_EXCHANGE code and no payload.
 */
package app.messages;

import app.wifip2p.P2pActionMessage;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;

public class StartDataExchangeMessage extends P2pActionMessage {
    public StartDataExchangeMessage() {
        super(ActionCode.START_DATA_EXCHANGE, false);
    }
}
