/*
 * Pairs a menu with its location path under the Gson keys menu and locationPach, set through the
 * constructor or by deserialization.
 */
package app.menu.model;

import com.google.gson.annotations.SerializedName;

public class MenuResponse {

    @SerializedName("menu")
    private Menu2 menu;
    /**
     * The key is spelled locationPach. Keep it as it is so the path still maps to that JSON field.
     */
    @SerializedName("locationPach")
    private LocationPath locationPath;

    public MenuResponse(final Menu2 menu, final LocationPath locationPath) {
        this.menu = menu;
        this.locationPath = locationPath;
    }

    public LocationPath getLocationPath() {
        return locationPath;
    }

    public Menu2 getMenu() {
        return menu;
    }
}
