package app.menus;

import java.io.Serializable;
import java.util.List;

import ej.c_2;

/**
 * A named menu grouping its meals. Serializing it also serializes each Recipe.
 */
public class SetMenu implements Serializable {
    @c_2("Name")
    private String name;

    @c_2("Price")
    private String price;

    @c_2("Meals")
    private List<Recipe> meals;

    public List<Recipe> getMeals() {
        return meals;
    }

    public String getName() {
        return name;
    }
}
