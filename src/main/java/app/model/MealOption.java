package app.model;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * One meal option of a day with its menu items. orderNumber is kept as received, and nothing here
 * sorts by it.
 */
public class MealOption implements Serializable {
    @c_2("name")
    private String name;
    @c_2("orderNumber")
    private int orderNumber;
    @c_2("id")
    private int id;
    @c_2("menuItems")
    private List<MenuItem2> menuItems;

    public int getId() {
        return id;
    }

    public List<MenuItem2> getMenuItems() {
        return menuItems;
    }

    public String getName() {
        return name;
    }

    public int getOrderNumber() {
        return orderNumber;
    }
}
