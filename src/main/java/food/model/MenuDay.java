/*
 * Serializable pairing of one MealOption header with the list of MenuItem2 meals listed under it;
 * both are set only through the constructor and have getters but no setters.
 */
package food.model;

import app.model.MealOption;
import app.model.MenuItem2;

import java.io.Serializable;
import java.util.List;

public class MenuDay implements Serializable {
    private MealOption header;
    private List<MenuItem2> meals;

    public MenuDay(MealOption header, List<MenuItem2> meals) {
        this.header = header;
        this.meals = meals;
    }

    public MealOption getHeader() {
        return header;
    }

    public List<MenuItem2> getMeals() {
        return meals;
    }
}
