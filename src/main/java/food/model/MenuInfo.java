package food.model;

import app.model.Customer;
import app.model.Kitchen;
import app.model.MenuType;

import java.io.Serializable;

/**
 * The constructor checks nothing, so any of the three fields may be null.
 */
public class MenuInfo implements Serializable {
    @ej.c_2("jamixCustomer")
    private Customer jamixCustomer;
    @ej.c_2("menuType")
    private MenuType menuType;
    @ej.c_2("jamixKitchen")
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
     * Throws NullPointerException when menuType is null, because it dereferences getMenuType()
     * directly.
     */
    public int getMenuTypeCode() {
        return getMenuType().getMenuTypeId();
    }
}
