/*
 * One restaurant in the menu listing, linking a restaurant id and name to its menus and carrying a
 * location id and two display flags.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestaurantEntry {

    @SerializedName("GeoLocationId")
    private String GeoLocationId;

    @SerializedName("Name")
    private String Name;

    /**
     * Filled from the JSON key JMenus, not Menus, so renaming either side breaks the mapping.
     */
    @SerializedName("JMenus")
    private List<Menu2> Menus;

    @SerializedName("RestaurantId")
    private String RestaurantId;

    @SerializedName("ShowLabel")
    private boolean ShowLabel;

    @SerializedName("ShowNutrition")
    private boolean ShowNutrition;

    public RestaurantEntry() {
    }

    public List<Menu2> getMenus() {
        return Menus;
    }

    public String getName() {
        return Name;
    }

    public String getRestaurantId() {
        return RestaurantId;
    }
}
