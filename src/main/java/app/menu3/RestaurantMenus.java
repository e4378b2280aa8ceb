package app.menu3;

import ej.c_2;

import java.util.List;

/**
 * Holds the restaurant entries together with the list of Marking name and initials pairs.
 */
public class RestaurantMenus {

    @c_2("Restaurants")
    private List<RestaurantEntry> Restaurants;

    @c_2("Markings")
    private List<Marking> Markings;

    public List<Marking> getMarkings() {
        return Markings;
    }

    public List<RestaurantEntry> getRestaurants() {
        return Restaurants;
    }
}
