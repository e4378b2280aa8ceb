package app.model.menu;

import app.menus.RestaurantInfo;

import ej.c_2;

import java.io.Serializable;

/**
 * Serializable, so writing it also requires RestaurantInfo to be serializable.
 */
public class RestaurantHolder implements Serializable {
    @c_2("Restaurant")
    private RestaurantInfo restaurant;

    public RestaurantInfo getRestaurant() {
        return restaurant;
    }
}
