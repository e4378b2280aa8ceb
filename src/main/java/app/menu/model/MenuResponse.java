package app.menu.model;

import ej.c_2;

public class MenuResponse {

    @c_2("menu")
    private Menu2 menu;
    /**
     * The key reads "locationPach", not the field name; keep that spelling.
     */
    @c_2("locationPach")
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
