package app.menu.model;

import java.io.Serializable;
import java.util.List;

import ej.c_2;

/**
 * Menu item information
 */

public class MenuItemInfo implements Serializable {

    @c_2("NutrientInfo")
    private List<NutrientValue> nutrientInfo;
    @c_2("TotalWeight")
    private Measure totalWeight;

    /**
     * Returns the held list itself; callers share it with this object.
     */
    public List<NutrientValue> getNutrientInfo() {
        return nutrientInfo;
    }

    public Measure getTotalWeight() {
        return totalWeight;
    }
}
