package app.menu.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A menu
 */

public class Menu2 implements Serializable {

    @SerializedName("Identifier")
    private String identifier;
    @SerializedName("Name")
    private String name;
    @SerializedName("Configuration")
    private MenuConfiguration configuration;
    @SerializedName("Data")
    private List<MenuSection> data;
    @SerializedName("Location")
    private MenuLocation location;
    /**
     * Element type is left as Object for both period lists.
     */
    @SerializedName("BlockPeriods")
    private List<Object> blockPeriods;
    /**
     * The field is occasions but the SerializedName key is spelled "Occations"; keep the key as it is.
     */
    @SerializedName("Occations")
    private List<Object> occasions;

    public List<MenuSection> getData() {
        return data;
    }

    public String getIdentifier() { return identifier; }

    public MenuLocation getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}
