/*
 * Gson-mapped customer record holding a string identifier and its list of kitchens; Kitchen reads
 * this identifier back through its linked Customer when it builds its key.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Customer implements Serializable {


    @SerializedName("customerId")
    private String customerId;
    @SerializedName("kitchens")
    private List<Kitchen> kitchens;

    /**
     * The kitchens list is stored as given, so a caller's later changes to that list show through
     * getKitchens.
     */
    public Customer(String customerId, List<Kitchen> kitchens) {
        this.customerId = customerId;
        this.kitchens = kitchens;
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<Kitchen> getKitchens() {
        return kitchens;
    }

    public void setKitchens(List<Kitchen> kitchens) {
        this.kitchens = kitchens;
    }
}
