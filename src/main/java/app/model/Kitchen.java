package app.model;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * One kitchen with its menu types. The link back to its Customer is set separately, not in the
 * constructor.
 */
public class Kitchen implements Serializable {
    @c_2("customerId")
    private int customerId;
    @c_2("kitchenName")
    private String kitchenName;
    @c_2("kitchenId")
    private int kitchenId;
    @c_2("address")
    private String address;
    @c_2("city")
    private String city;
    @c_2("info")
    private String info;
    @c_2("menuTypes")
    private List<MenuType> menuTypes;
    @c_2("customer")
    private Customer customer;

    /**
     * The customer link stays null here, so call setCustomer before getCustomerId or getKey.
     */
    public Kitchen(String kitchenName, int kitchenId, String address, String city, String info, List<MenuType> menuTypes) {
        this.kitchenName = kitchenName;
        this.kitchenId = kitchenId;
        this.address = address;
        this.city = city;
        this.info = info;
        this.menuTypes = menuTypes;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Reads the id from the linked Customer, not the int field, and throws NullPointerException
     * until setCustomer has run.
     */
    public String getCustomerId() {
        return getCustomer().getCustomerId();
    }

    public int getKitchenId() {
        return kitchenId;
    }

    public String getKitchenName() {
        return kitchenName;
    }

    public List<MenuType> getMenuTypes() {
        return menuTypes;
    }

    /**
     * This joins text rather than adding numbers: kitchen id 12 and customer id "A7" give "12A7".
     */
    public String getKey() {
        return getKitchenId() + getCustomerId();
    }
}
