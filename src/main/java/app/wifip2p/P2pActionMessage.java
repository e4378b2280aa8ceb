package app.wifip2p;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

import ej.c_2;

/**
 * Message of type ACTION carrying an action code and whether data accompanies it.
 */
public class P2pActionMessage extends P2pMessage {

    @c_2("actionCode")
    private ActionCode actionCode;

    @c_2("dataIncluded")
    private boolean dataIncluded;

    public P2pActionMessage(ActionCode actionCode, boolean dataIncluded) {
        // The type is fixed here, so getMessageType always reports ACTION for this class.
        super(MessageType.ACTION);
        this.actionCode = actionCode;
        this.dataIncluded = dataIncluded;
    }


    public ActionCode getActionCode() {
        return actionCode;
    }
}
