/*
 * Builds an identifier for one menu day by concatenating the kitchen id, the menu type id, the day
 * header's name and id, and every meal's order number and name, then passes that string to
 * Digests.digest and returns its result.
 */
package app.hashing;

import app.chat.Digests;
import app.model.MenuItem2;
import food.model.MenuDay;
import food.model.MenuInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class HashIds {
    public static String buildHashId(MenuInfo menu, MenuDay menuDay) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder mealBuilder = new StringBuilder();
        mealBuilder.append(menuDay.getHeader().getName());
        mealBuilder.append(menuDay.getHeader().getId());
        // Meals are appended in list order, so reordering or renaming any meal yields a different
        // id.
        for (MenuItem2 meal : menuDay.getMeals()) {
            mealBuilder.append(meal.getOrderNumber());
            mealBuilder.append(meal.getName());
        }

        new StringBuilder().append("HASHID: ").append(menu.getJamixKitchen().getKitchenId()).append("___").append(menu.getMenuType().getMenuTypeId()).append("__")
                .append(mealBuilder.toString());
        return Digests.digest(menu.getJamixKitchen().getKitchenId() + "___" + menu.getMenuType().getMenuTypeId() + "__" + mealBuilder.toString());
    }
}
