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

    public String getImage() {
        return restaurantImage;
    }

    /**
     * The name of the lunch service (the Aromi service) the restaurant belongs to.
     */
    public String getAromi() {
        return lunchServiceName;
    }

    /**
     * The address, shown under the name in the restaurant list.
     */
    public String getDescription() {
        return address;
    }
}
