package app.menu.model;

import java.util.List;

import ej.c_2;

/**
 * Unlike the menu classes this is not Serializable, and LocationPath holds one.
 */
public class GisData {

    @c_2("Name")
    private String name;
    @c_2("Code")
    private String code;
    @c_2("LanguageCode")
    private String languageCode;
    @c_2("Regions")
    private List<Region> regions;

    public String getLanguageCode() {
        return languageCode;
    }

    public List<Region> getRegions() {
        return regions;
    }
}
