package app.menu.model;

import java.io.Serializable;
import java.util.List;

import ej.c_2;

/**
 * A menu
 */

public class Menu2 implements Serializable {

    @c_2("Identifier")
    private String identifier;
    @c_2("Name")
    private String name;
    @c_2("Configuration")
    private MenuConfiguration configuration;
    @c_2("Data")
    private List<MenuSection> data;
    @c_2("Location")
    private MenuLocation location;
    /**
     * Element type is left as Object for both period lists.
     */
    @c_2("BlockPeriods")
    private List<Object> blockPeriods;
    /**
     * The field is occasions but the c_2 key is spelled "Occations"; keep the key as it is.
     */
    @c_2("Occations")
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
