/*
 * Builds Aivomenu page addresses for a meal chart, a meal image or a whole menu image by appending
 * a fixed path and the item's id to the configured host.
 */
package menu;

import app.menu.model.Menu2;
import app.menu.model.MenuItem2;

public class MenuUrls {
    /** The Aivomenu host: the app's aivomenu_url setting, else http://menu.aivo.se. */
    private static String baseUrl() {
        return app.wilma.WilmaClient2.aivomenuUrl();
    }

    public static String mealChartUrl(MenuItem2 meal) {
        return baseUrl() + "/MealChart.aspx?Id=" + meal.getId();
    }

    public static String mealImageUrl(MenuItem2 meal) {
        return baseUrl() + "/MealImage.aspx?Id=" + meal.getId();
    }

    public static String menuImageUrl(Menu2 menu) {
        // Menus are addressed by getIdentifier, while meals use getId.
        return baseUrl() + "/MenuImage.aspx?Id=" + menu.getIdentifier();
    }
}
