/*
 * Gson-mapped meal entry with a type, name, info and price as strings, plus a list of nutrition
 * groups. Only the type, name and groups have getters.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Meal implements Serializable {
    @SerializedName("MealType")
    private String MealType;

    @SerializedName("Name")
    private String Name;

    @SerializedName("Info")
    private String Info;

    @SerializedName("Price")
    private String Price;

    /**
     * Each MealGroup is itself an expandable parent whose child rows are its items.
     */
    @SerializedName("Nutritions")
    private List<MealGroup> Nutritions;

    public Meal() {
    }

    public String getMealType() {
        return MealType;
    }

    public String getName() {
        return Name;
    }

    public List<MealGroup> getNutritions() {
        return Nutritions;
    }
}
