/*
 * Gson model of one named set menu inside a `DailyMenu`, holding its meals as `Recipe` objects.
 * The price is read from JSON but has no getter.
 */
package app.menus;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SetMenu implements Serializable {
    @SerializedName("Name")
    private String name;

    @SerializedName("Price")
    private String price;

    @SerializedName("Meals")
    private List<Recipe> meals;

    public List<Recipe> getMeals() {
        return meals;
    }

    public String getName() {
        return name;
    }
}
