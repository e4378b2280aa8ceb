/*
 * Gson model of one menu item: its serve date, display name, component list, ids, image flag and
 * nutrition info. Getters cover the components, display name, id, nutrition info, serve date and
 * the real-item flag. The occasion id, meal option id and image flag have none.
 */
package app.menu.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Menu item
 */

public class MenuItem2 implements Serializable {

    @SerializedName("ServeDate")
    private Date serveDate;
    @SerializedName("IsRealMenuItem")
    private boolean isRealMenuItem;
    /**
     * The JSON key is spelled OccationId, and only the Java field name differs. Keep the key as it
     * is so the incoming value still binds.
     */
    @SerializedName("OccationId")
    private int occasionId;
    @SerializedName("DisplayName")
    private String displayName;
    @SerializedName("Components")
    private List<MenuComponent> components;
    /**
     * Both int ids default to 0 when their key is missing from the JSON.
     */
    @SerializedName("Id")
    private int id;
    @SerializedName("MealOptionId")
    private String mealOptionId;
    @SerializedName("HasImage")
    private boolean hasImage;
    @SerializedName("MenuItemInfo")
    private MenuItemInfo menuItemInfo;

    public List<MenuComponent> getComponents() {
        return components;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public MenuItemInfo getMenuItemInfo() {
        return menuItemInfo;
    }

    public Date getServeDate() {
        return serveDate;
    }

    public boolean isRealMenuItem() {
        return isRealMenuItem;
    }
}
