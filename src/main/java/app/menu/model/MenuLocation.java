/*
 * Gson model of where a menu applies, holding the country, region and municipality as plain
 * strings. Only the municipality has a getter.
 */
package app.menu.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Menu location
 */

public class MenuLocation implements Serializable {

    @SerializedName("Country")
    private String country;
    @SerializedName("Region")
    private String region;
    @SerializedName("Municipality")
    private String municipality;

    public String getMunicipality() {
        return municipality;
    }


}
