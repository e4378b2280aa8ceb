package app.menu3;

import ej.c_2;

import java.util.List;

/**
 * One restaurant with its id, name and list of Menu2 menus.
 */
public class RestaurantEntry {

    @c_2("GeoLocationId")
    private String GeoLocationId;

    @c_2("Name")
    private String Name;

    /**
     * The annotation value JMenus differs from the field name Menus, and renaming the field does
     * not change it.
     */
    @c_2("JMenus")
    private List<Menu2> Menus;

    @c_2("RestaurantId")
    private String RestaurantId;

    @c_2("ShowLabel")
    private boolean ShowLabel;

    @c_2("ShowNutrition")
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
