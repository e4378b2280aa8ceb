/*
 * Gson model of a region's name, code and municipalities. GisData holds a list of these, and
 * LocationPath holds one chosen instance.
 */
package app.menu.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Region {

    @SerializedName("Name")
    private String name;
    @SerializedName("Code")
    private String code;
    @SerializedName("Municipalities")
    private List<Municipality> municipalities;

    public String getCode() {
        return code;
    }

    public List<Municipality> getMunicipalities() {
        return municipalities;
    }

    public String getName() {
        return name;
    }
}
