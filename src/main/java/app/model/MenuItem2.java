/*
 * Gson-mapped menu item with a name, an order number and diet and ingredient text. It also
 * implements TreeParent, acting as a leaf whose only item is itself and which always reports
 * inactive.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tree.TreeParent;

public class MenuItem2 implements TreeParent<MenuItem2>, Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("orderNumber")
    private int orderNumber;
    @SerializedName("diets")
    private String diets;
    @SerializedName("ingredients")
    private String ingredients;

    @Override
    public List<MenuItem2> getItems() {
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(this);
        return menuItems;
    }


    @Override
    public boolean isActive() {
        return false;
    }

    public String getDiets() {
        return diets;
    }

    public String getIngredients() {
        return ingredients;
    }

    public String getName() {
        return name;
    }

    public int getOrderNumber() {
        return orderNumber;
    }
}
