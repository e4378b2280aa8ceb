package app.wifip2p;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

import ej.c_2;

/**
 * Base for peer-to-peer messages; each subclass passes its own type to this constructor.
 */
public class P2pMessage {
    @c_2("messageType")
    private MessageType messageType;

    public P2pMessage(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
