/*
 * Wraps the Restaurant JSON object for Gson and is Serializable, so it can go into a Bundle when
 * RestaurantInfo serializes too.
 */
package app.model.menu;

import app.menus.RestaurantInfo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RestaurantHolder implements Serializable {
    @SerializedName("Restaurant")
    private RestaurantInfo restaurant;

    public RestaurantInfo getRestaurant() {
        return restaurant;
    }
}
