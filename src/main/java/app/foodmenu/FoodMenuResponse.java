/*
 * Gson target for the list of menus. Only the "items" array is read, and getItems returns null
 * when the response has no such key.
 */
package app.foodmenu;

import java.util.List;

import app.menu4.NamedItem;

import com.google.gson.annotations.SerializedName;

/**
 * The menus an Aroma v2 venue offers ({id, name} each); the one picked in AromaV2SetupActivity
 * is stored and its id selects the menu FoodTableFragment loads.
 */
public class FoodMenuResponse {
    @SerializedName("items")
    private List<NamedItem> items;

    public List<NamedItem> getItems() {
        return items;
    }
}
