/*
 * Gson model of an item's nutrition: a list of per-nutrient values and the total weight as a
 * Measure, each with its own getter.
 */
package app.menu.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Menu item information
 */

public class MenuItemInfo implements Serializable {

    @SerializedName("NutrientInfo")
    private List<NutrientValue> nutrientInfo;
    @SerializedName("TotalWeight")
    private Measure totalWeight;

    public List<NutrientValue> getNutrientInfo() {
        return nutrientInfo;
    }

    public Measure getTotalWeight() {
        return totalWeight;
    }
}
