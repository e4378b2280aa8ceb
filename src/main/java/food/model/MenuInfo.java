/*
 * Gson-mapped bundle of the customer, menu type and kitchen that identify one menu, each read from
 * the JSON key of the same name.
 */
package food.model;

import app.model.Customer;
import app.model.Kitchen;
import app.model.MenuType;

import java.io.Serializable;

public class MenuInfo implements Serializable {
    @com.google.gson.annotations.SerializedName("jamixCustomer")
    private Customer jamixCustomer;
    @com.google.gson.annotations.SerializedName("menuType")
    private MenuType menuType;
    @com.google.gson.annotations.SerializedName("jamixKitchen")
    private Kitchen jamixKitchen;

    public MenuInfo(Customer jamixCustomer, MenuType menuType, Kitchen jamixKitchen) {
        this.jamixCustomer = jamixCustomer;
        this.menuType = menuType;
        this.jamixKitchen = jamixKitchen;
    }

    public Customer getJamixCustomer() {
        return jamixCustomer;
    }

    public Kitchen getJamixKitchen() {
        return jamixKitchen;
    }

    public MenuType getMenuType() {
        return menuType;
    }

    /**
     * Shortcut for the menu type's numeric id; throws NullPointerException when no menu type was
     * set or parsed.
     */
    public int getMenuTypeCode() {
        return getMenuType().getMenuTypeId();
    }
}
