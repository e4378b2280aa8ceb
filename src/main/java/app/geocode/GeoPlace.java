/*
 * Holds one place record that Gson fills from JSON, each field taking the snake_case key named in
 * its SerializedName annotation. Only the display name and the coordinates are exposed, and
 * latitude and longitude stay strings, so callers parse them into numbers themselves.
 */
package app.geocode;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GeoPlace implements Serializable {
    @SerializedName(value = "place_id")
    private long placeId;

    @SerializedName(value = "osm_type")
    private String osmType;

    @SerializedName(value = "osm_id")
    private long osmId;

    /**
     * Read from a JSON array of numbers and kept in the order received.
     */
    @SerializedName(value = "boundingbox")
    private List<Double> boundingBox;

    @SerializedName(value = "lat")
    private String lat;

    @SerializedName(value = "lon")
    private String lon;

    @SerializedName(value = "display_name")
    private String displayName;

    @SerializedName(value = "place_rank")
    private double placeRank;


    @SerializedName(value = "category")
    private String category;

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "importance")
    private double importance;

    @SerializedName(value = "icon")
    private String icon;

    public String getDisplayName() {
        return displayName;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
