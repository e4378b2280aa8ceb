// Stand-in for wroup's MessageWrapper (com.abemart.wroup, not on Maven Central): one message between
// group members: its text, its kind and the device that sent it (set when it is sent).
package com.abemart.wroup.common.messages;

import com.abemart.wroup.common.WroupDevice;

public class MessageWrapper {
    private String message;
    private MessageType messageType;
    private WroupDevice wroupDevice;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public WroupDevice getWroupDevice() {
        return wroupDevice;
    }

    public void setWroupDevice(WroupDevice wroupDevice) {
        this.wroupDevice = wroupDevice;
    }

    @Override
    public String toString() {
        return "MessageWrapper{" + messageType + ", " + wroupDevice + ", " + message + "}";
    }

    /** NORMAL messages reach the data listener; the others manage the group. */
    public enum MessageType {
        NORMAL, CONNECTION_MESSAGE, DISCONNECTION_MESSAGE, REGISTERED_DEVICES
    }
}
