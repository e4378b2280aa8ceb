/*
 * Names a group of recipients with a type string and serves that list as a tree parent's children.
 * getItems and getRecipients return the same stored list. setRecipients replaces it, so later
 * calls to either getter see the new list.
 */
package app.model2;

import java.io.Serializable;
import java.util.List;

import tree.TreeParent;

public class RecipientGroup implements TreeParent<Recipient>, Serializable {
    @com.google.gson.annotations.SerializedName("groupName")
    private String groupName;
    @com.google.gson.annotations.SerializedName("recipients")
    private List<Recipient> recipients;
    @com.google.gson.annotations.SerializedName("groupType")
    private String groupType;


    public RecipientGroup(String groupName, String groupType, List<Recipient> recipients) {
        this.groupName = groupName;
        this.groupType = groupType;
        this.recipients = recipients;
    }

    @Override
    public List<Recipient> getItems() {
        return recipients;
    }

    /**
     * A group is never reported active.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;
    }
}
