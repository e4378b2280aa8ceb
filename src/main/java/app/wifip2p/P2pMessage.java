/*
 * Base for peer messages, holding the message type serialized under "messageType". Subclasses such
 * as `P2pActionMessage` set it in their constructor.
 */
package app.wifip2p;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

import com.google.gson.annotations.SerializedName;

public class P2pMessage {
    @SerializedName("messageType")
    private MessageType messageType;

    public P2pMessage(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
