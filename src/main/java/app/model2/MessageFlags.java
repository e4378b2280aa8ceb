/*
 * Two display options for a message, mapped by Gson from the keys showRecipients and
 * collatedreplies, fixed at construction and exposed only through getters.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageFlags implements Serializable {
    @SerializedName("showRecipients")
    private boolean showRecipients;
    @SerializedName("collatedreplies")
    private boolean collatedReplies;

    public MessageFlags(boolean showRecipients, boolean collatedReplies) {
        this.showRecipients = showRecipients;
        this.collatedReplies = collatedReplies;
    }

    public boolean isCollatedReplies() {
        return collatedReplies;
    }

    public boolean isShowRecipients() {
        return showRecipients;
    }
}
