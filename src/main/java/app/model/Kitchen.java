/*
 * Gson-mapped kitchen with its name, id, address, city, info text and menu types, plus a link to
 * its owning Customer that is set separately from construction. The key combines the kitchen id
 * with the linked customer's identifier, so setCustomer must run before getCustomerId or getKey
 * are used.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Kitchen implements Serializable {
    /**
     * This int field is filled from JSON but is not what getCustomerId returns; that getter reads
     * the linked Customer instead.
     */
    @SerializedName("customerId")
    private int customerId;
    @SerializedName("kitchenName")
    private String kitchenName;
    @SerializedName("kitchenId")
    private int kitchenId;
    @SerializedName("address")
    private String address;
    @SerializedName("city")
    private String city;
    @SerializedName("info")
    private String info;
    @SerializedName("menuTypes")
    private List<MenuType> menuTypes;
    @SerializedName("customer")
    private Customer customer;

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
     * Requires setCustomer to have been called first; with no linked customer, getCustomer returns
     * null and this call throws.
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
     * An int plus a String concatenates as text, so kitchen id 12 with customer id "ab" gives the
     * key "12ab".
     */
    public String getKey() {
        return getKitchenId() + getCustomerId();
    }
}
