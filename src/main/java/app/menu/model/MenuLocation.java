package app.menu.model;

import java.io.Serializable;

import ej.c_2;

/**
 * Menu location
 */

public class MenuLocation implements Serializable {

    @c_2("Country")
    private String country;
    @c_2("Region")
    private String region;
    @c_2("Municipality")
    private String municipality;

    /**
     * Of the three fields, only municipality has an accessor.
     */
    public String getMunicipality() {
        return municipality;
    }


}
