package app.menu.model;

import ej.c_2;

public class LocationPath {

    /**
     * Keys here are lower-case, unlike the capitalised keys in the menu classes.
     */
    @c_2("gisData")
    private GisData gisData;
    @c_2("region")
    private Region region;
    @c_2("municipality")
    private Municipality municipality;

    /**
     * Stores the three references as given; none is checked for null.
     */
    public LocationPath(GisData gisData, Region region, Municipality municipality) {
        this.gisData = gisData;
        this.region = region;
        this.municipality = municipality;
    }

    public GisData getGisData() {
        return gisData;
    }

    public Municipality getMunicipality() {
        return municipality;
    }

    public Region getRegion() {
        return region;
    }
}
