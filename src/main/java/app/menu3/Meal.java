package app.menu3;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * One meal; its Nutritions are MealGroup entries, each holding MealItem lines.
 */
public class Meal implements Serializable {
    @c_2("MealType")
    private String MealType;

    @c_2("Name")
    private String Name;

    @c_2("Info")
    private String Info;

    @c_2("Price")
    private String Price;

    @c_2("Nutritions")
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
