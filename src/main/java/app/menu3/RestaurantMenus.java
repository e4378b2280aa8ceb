/*
 * Root of the menu listing JSON: the restaurants and the shared list of markings, each returned as
 * the list Gson built.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RestaurantMenus {

    @SerializedName("Restaurants")
    private List<RestaurantEntry> Restaurants;

    @SerializedName("Markings")
    private List<Marking> Markings;

    public List<Marking> getMarkings() {
        return Markings;
    }

    public List<RestaurantEntry> getRestaurants() {
        return Restaurants;
    }
}
