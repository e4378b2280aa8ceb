/*
 * Gson model of a group of menu items with two integer fields, Number and Offset, each of which is
 * 0 when missing from the JSON.
 */
package app.menu.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Menu section
 */

public class MenuSection implements Serializable {

    @SerializedName("MenuItems")
    private List<MenuItem2> menuItems;
    @SerializedName("Number")
    private int number;
    @SerializedName("Offset")
    private int offset;

    public List<MenuItem2> getMenuItems() {
        return menuItems;
    }

    public int getOffset() {
        return offset;
    }

    public int getNumber() {
        return number;
    }
}
