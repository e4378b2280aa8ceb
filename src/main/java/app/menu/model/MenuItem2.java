package app.menu.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * Menu item
 */

public class MenuItem2 implements Serializable {

    @c_2("ServeDate")
    private Date serveDate;
    @c_2("IsRealMenuItem")
    private boolean isRealMenuItem;
    /**
     * The key is spelled "OccationId" while the field is occasionId.
     */
    @c_2("OccationId")
    private int occasionId;
    @c_2("DisplayName")
    private String displayName;
    @c_2("Components")
    private List<MenuComponent> components;
    @c_2("Id")
    private int id;
    @c_2("MealOptionId")
    private String mealOptionId;
    @c_2("HasImage")
    private boolean hasImage;
    @c_2("MenuItemInfo")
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

    /**
     * Returns the stored Date itself, so a caller's setTime changes this item.
     */
    public Date getServeDate() {
        return serveDate;
    }

    public boolean isRealMenuItem() {
        return isRealMenuItem;
    }
}
