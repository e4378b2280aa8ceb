/*
 * Gson-mapped meal option for a day, with a name, an order number, an id and the menu items it
 * contains; it only exposes these values through getters.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MealOption implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("orderNumber")
    private int orderNumber;
    @SerializedName("id")
    private int id;
    @SerializedName("menuItems")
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
