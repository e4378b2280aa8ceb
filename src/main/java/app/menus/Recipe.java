/*
 * Gson model of one meal that also serves as a parent row in the expandable RecyclerView library.
 * Each recipe reports a one-item child list holding itself, so expanding a row shows the same
 * recipe's details, such as nutrients and diets. Rows start collapsed.
 */
package app.menus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.bignerdranch.expandablerecyclerview.model.Parent;

public class Recipe implements Serializable, Parent<Recipe> {

    @SerializedName("Name")
    private String name;

    @SerializedName("RecipeId")
    private int recipeId;

    @SerializedName("Diets")
    private List<String> diets;

    @SerializedName("Nutrients")
    private String nutrients;

    @SerializedName("IconUrl")
    private String iconUrl;


    // A recipe is its own single child entry
    @Override
    public List<Recipe> getChildList() {
        // A new list is built on each call, so changing one returned list does not affect another.
        List<Recipe> recipes = new ArrayList<>();
        recipes.add(this);
        return recipes;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public List<String> getDiets() {
        return diets;
    }

    public String getName() {
        return name;
    }

    public String getNutrients() {
        return nutrients;
    }

    public int getRecipeId() {
        return recipeId;
    }
}
