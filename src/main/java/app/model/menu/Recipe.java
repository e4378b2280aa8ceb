package app.model.menu;

import ej.c_2;

public class Recipe {
    @c_2("RecipeId")
    private int recipeId;
    @c_2("Name")
    private String name;
    @c_2("Ingredients")
    private String ingredients;

    /**
     * Ingredients are held as a single string, not as a list.
     */
    public String getIngredients() {
        return ingredients;
    }

    public int getRecipeId() {
        return recipeId;
    }
}
