/*
 * Gson model of a GIS dataset: name, code, language code and a list of regions, each of which
 * lists its municipalities. Only the language code and the regions have getters.
 */
package app.menu.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GisData {

    @SerializedName("Name")
    private String name;
    @SerializedName("Code")
    private String code;
    @SerializedName("LanguageCode")
    private String languageCode;
    @SerializedName("Regions")
    private List<Region> regions;

    public String getLanguageCode() {
        return languageCode;
    }

    public List<Region> getRegions() {
        return regions;
    }
}
