/*
 * Serializable Gson model of a numeric value with a unit code and a name. getUnit returns the
 * code, and the name has no getter.
 */
package app.menu.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Menu item measure
 */

public class Measure implements Serializable {

    @SerializedName("Value")
    private double value;
    @SerializedName("Code")
    private String code;
    @SerializedName("Name")
    private String name;

    public String getUnit() {
        return code;
    }

    public double getValue() {
        return value;
    }
}
