/*
 * Holds one message folder for the expandable list: an icon resource, a title, the folder's
 * messages and whether it starts expanded, with the Gson field names given by the annotations.
 */
package app.messages.list;

import com.google.gson.annotations.SerializedName;

import app.model2.Message3;
import tree.TreeParent;

import java.util.List;

public class FolderItem implements TreeParent<Message3> {

    @SerializedName("drawableResource")
    private int iconResId;

    @SerializedName("title")
    private String title;

    @SerializedName("messages")
    private List<Message3> messages;

    @SerializedName("initiallyExpanded")
    private boolean initiallyExpanded;

    /**
     * Folders built with this constructor start collapsed.
     */
    public FolderItem(int iconResource, String title, List<Message3> childItemList) {
        this.iconResId = iconResource;
        this.title = title;
        this.messages = childItemList;
        this.initiallyExpanded = false;
    }

    public FolderItem(int iconResource, String title, List<Message3> childItemList,
                      boolean initiallyExpanded) {
        this.iconResId = iconResource;
        this.title = title;
        this.messages = childItemList;
        this.initiallyExpanded = initiallyExpanded;
    }

    @Override
    public List<Message3> getItems() {
        return messages;
    }

    /**
     * Reports the initial expansion flag as the tree's active state.
     */
    @Override
    public boolean isActive() {
        return initiallyExpanded;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the same list as getItems, so the folder row's count reflects edits to it at the
     * next bind.
     */
    public List<Message3> getMessageList() {
        return messages;
    }

    public String getTitle() {
        return title;
    }
}
