package app.menus;

import java.io.Serializable;

import ej.c_2;

/**
 * Describes one restaurant. getName returns the short name, and getLongName returns the separate
 * long name.
 */
public class RestaurantInfo implements Serializable {
    @c_2("Id")
    private int restaurantId;
    @c_2("RestaurantImage")
    private String restaurantImage;
    @c_2("Name")
    private String restaurantName;
    @c_2("Address")
    private String address;
    @c_2("LunchServiceName")
    private String lunchServiceName;
    @c_2("LongName")
    private String longName;

    public String getLongName() {
        return longName;
    }

    public int getId() {
        return restaurantId;
    }

    public String getName() {
        return restaurantName;
    }
}
