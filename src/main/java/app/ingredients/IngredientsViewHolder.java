/*
 * Child row of an expandable list that shows a recipe's ingredients, fetched through the shared
 * client instance. Binding starts the request and then sets a placeholder text. The callback later
 * replaces that text with the ingredients or with an error text. Only the error and recipe
 * callbacks act, and only while the row is still bound to the recipe that started the request.
 */
package app.ingredients;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.menus.Recipe;
import app.model.menu.LunchMenuWeek;
import app.model.menu.RestaurantHolder;
import app.wilma.WilmaClient2;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

import java.util.HashMap;
import java.util.List;

public class IngredientsViewHolder extends ChildViewHolder {
    private final TextView componentNameView;
    private Recipe boundRecipe;

    public IngredientsViewHolder(View itemView) {
        super(itemView);
        componentNameView = itemView.findViewById(R.id.componentName);
    }


    public void bindIngredients(Recipe recipe) {
        // Text turns white only in dark mode, and light mode keeps the layout's color.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            componentNameView.setTextColor((itemView.getContext().getResources().getColor(android.R.color.white)));
        }

        final Recipe requested = recipe;
        // Holds the latest bound recipe. Callbacks compare it by reference with the recipe they
        // were started for and return early when the row has since been rebound, so a late reply
        // cannot overwrite a recycled row.
        boundRecipe = recipe;
        WilmaClient2.getInstance(itemView.getContext()).loadIngredients(new WilmaClient2.WilmaCallback() {
            @Override
            public void onError(HashMap<String, String> responseLines, int requestType) {
                if (boundRecipe != requested) {
                    return;
                }
                // The response lines are mapped to a title and a message, which are shown through
                // the error template string.
                ErrorResult errorResult = ResponseErrorMapper.parseWebResponse(itemView.getContext(), responseLines);
                componentNameView.setText(itemView.getContext().getString(R.string.error_template, errorResult.getTitle(),
                        errorResult.getMessage()));
            }

            @Override
            public void onRecipeLoaded(app.model.menu.Recipe recipe, int requestType) {
                if (boundRecipe != requested) {
                    return;
                }
                // A null result, an id of 0 or missing ingredients all show the not-available
                // text.
                if (recipe != null && recipe.getRecipeId() != 0 && recipe.getIngredients() != null) {
                    componentNameView.setText(recipe.getIngredients());
                } else {
                    componentNameView.setText(R.string.wilma_not_available);
                }

            }

            @Override
            public void onWeekLoaded(LunchMenuWeek menu, int requestType) {

            }

            @Override
            public void onRestaurantsLoaded(List<RestaurantHolder> restaurants, int requestType) {

            }
        }, recipe);

        // The placeholder is the not-available text when there is no recipe or it has no
        // nutrients, and the loading text otherwise.
        componentNameView.setText((recipe == null || (recipe.getNutrients() == null || recipe.getNutrients().isEmpty())) ? R.string.wilma_not_available : R.string.loading_ingredients);

    }
}
