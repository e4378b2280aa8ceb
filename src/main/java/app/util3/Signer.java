/*
 * Derives a signature for a restaurant's set menu. The menu name is passed through Digests.hash,
 * and each recipe id is appended in meal order. The restaurant id and "__" are then put in front,
 * and the whole string is hashed again.
 */
package app.util3;

import app.chat.Digests;
import app.menus.Recipe;
import app.menus.SetMenu;
import app.model.menu.RestaurantHolder;

import java.security.NoSuchAlgorithmException;

public class Signer {
    public static String computeSignature(RestaurantHolder restaurant, SetMenu currentMenu) throws NoSuchAlgorithmException{
        StringBuilder builder  = new StringBuilder();
        builder.append(Digests.hash(currentMenu.getName()));
        for(Recipe recipe : currentMenu.getMeals()) {
            builder.append(recipe.getRecipeId());
        }
        return Digests.hash(restaurant.getRestaurant().getId() + "__" + builder.toString());
    }
}
