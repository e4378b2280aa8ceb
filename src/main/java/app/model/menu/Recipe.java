/*
 * Gson-mapped recipe record filled from the RecipeId, Name and Ingredients JSON keys, with
 * ingredients kept as a single string.
 */
package app.model.menu;

import com.google.gson.annotations.SerializedName;

public class Recipe {
    @SerializedName("RecipeId")
    private int recipeId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Ingredients")
    private String ingredients;

    public String getIngredients() {
        return ingredients;
    }

    public int getRecipeId() {
        return recipeId;
    }
}
