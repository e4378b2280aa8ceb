/*
 * Wraps P2pMessage payloads as Gson JSON inside MessageWrapper objects marked NORMAL with their
 * sender. It reads them back either as the base P2pMessage or as any class the caller names.
 */
package app.wifi.messages;

import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

import com.google.gson.Gson;

import app.wifip2p.P2pMessage;

public class MessageCodec {

    public static MessageWrapper createMessage(WroupDevice sender, P2pMessage payload) {
        MessageWrapper message = new MessageWrapper();
        message.setWroupDevice(sender);
        message.setMessageType(MessageWrapper.MessageType.NORMAL);
        message.setMessage(new Gson().toJson(payload));
        return message;
    }

    /**
     * Parses the whole payload into the given class. Gson skips JSON fields that the class lacks,
     * so one payload can be read at several levels.
     */
    public static <T> T parseBody(
            MessageWrapper message,
            Class<T> clazz
    ) {
        String payload = message.getMessage();
        return new Gson().fromJson(payload, clazz);
    }

    public static P2pMessage parseWrapperBody(
            MessageWrapper message
    ) {
        String payload = message.getMessage();
        return new Gson().fromJson(payload, P2pMessage.class);
    }


    /**
     * Parses the full payload on every call just to read its type.
     */
    public static MessageType getMessageType(MessageWrapper message) {
        return parseWrapperBody(message).getMessageType();
    }
}
