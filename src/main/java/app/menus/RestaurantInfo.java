package app.menus;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Describes one restaurant. getName returns the short name, and getLongName returns the separate
 * long name.
 */
public class RestaurantInfo implements Serializable {
    @SerializedName("Id")
    private int restaurantId;
    @SerializedName("RestaurantImage")
    private String restaurantImage;
    @SerializedName("Name")
    private String restaurantName;
    @SerializedName("Address")
    private String address;
    @SerializedName("LunchServiceName")
    private String lunchServiceName;
    @SerializedName("LongName")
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
