/*
 * Serializable Gson model that pairs a menu with meal ratings, grouped in a map from a string key
 * to a list of ratings. The fragment passes it whole to the meal screen as an intent extra.
 */
package app.schedule2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import app.model2.MealRating;

import app.menu.model.Menu2;

import com.google.gson.annotations.SerializedName;

public class FoodTable implements Serializable {
    @SerializedName("ratings")
    private HashMap<String, List<MealRating>> ratings;

    @SerializedName("menu")
    private Menu2 menu;

    public Menu2 getMenu() {
        return menu;
    }

    public HashMap<String, List<MealRating>> getRatings() {
        return ratings;
    }
}
