/*
 * Peer message carrying an action code and a flag saying whether data is included. The base
 * constructor always fixes its type to ACTION. Both fields are serialized under the names shown;
 * only the code has a getter.
 */
package app.wifip2p;

import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

import com.google.gson.annotations.SerializedName;

public class P2pActionMessage extends P2pMessage {

    @SerializedName("actionCode")
    private ActionCode actionCode;

    @SerializedName("dataIncluded")
    private boolean dataIncluded;

    public P2pActionMessage(ActionCode actionCode, boolean dataIncluded) {
        super(MessageType.ACTION);
        this.actionCode = actionCode;
        this.dataIncluded = dataIncluded;
    }


    public ActionCode getActionCode() {
        return actionCode;
    }
}
