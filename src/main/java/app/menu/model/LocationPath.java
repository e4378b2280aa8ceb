/*
 * Groups a GIS dataset with one region and one municipality under the Gson keys gisData, region
 * and municipality. The constructor stores whatever it receives and does not check that the region
 * belongs to the dataset or that the municipality belongs to the region.
 */
package app.menu.model;

import com.google.gson.annotations.SerializedName;

public class LocationPath {

    @SerializedName("gisData")
    private GisData gisData;
    @SerializedName("region")
    private Region region;
    @SerializedName("municipality")
    private Municipality municipality;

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
