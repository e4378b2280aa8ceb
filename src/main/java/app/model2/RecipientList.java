/*
 * Carries individual recipients alongside recipient groups; both are set once by the constructor
 * and returned as stored, without copies.
 */
package app.model2;

import java.util.List;

public class RecipientList {
    @com.google.gson.annotations.SerializedName("recipients")
    private List<Recipient> recipients;
    @com.google.gson.annotations.SerializedName("recipientGroups")
    private List<RecipientGroup> recipientGroups;

    public RecipientList(List<Recipient> recipients, List<RecipientGroup> recipientGroups) {
        this.recipients = recipients;
        this.recipientGroups = recipientGroups;
    }

    public List<RecipientGroup> getRecipientGroups() {
        return recipientGroups;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }
}
