package app.menu.model;

import java.io.Serializable;
import java.util.List;

import ej.c_2;

/**
 * Menu section
 */

public class MenuSection implements Serializable {

    @c_2("MenuItems")
    private List<MenuItem2> menuItems;
    @c_2("Number")
    private int number;
    @c_2("Offset")
    private int offset;

    /**
     * Returns the held list itself, not a copy, so callers' changes show here.
     */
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
