/*
 * P2P message of type DATA that pairs a DataType tag with an untyped payload. A receiver can check
 * the tag to tell what the payload holds.
 */
package app.messages;

import app.wifip2p.P2pMessage;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.data.DataType;

// General class that is used for data transfer
public class DataMessage extends P2pMessage {

    private DataType dataType;

    /**
     * Held as a plain Object with no type check, so readers must cast it according to dataType.
     */
    private Object payload;

    public DataMessage(DataType dataType, Object payload) {
        super(MessageType.DATA);
        this.dataType = dataType;
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public DataType getDataType() {
        return dataType;
    }
}
