/*
 * Gson target for one menu. The "categories" and "menus" keys fill the two lists, and either
 * getter returns null when its key is absent, so a caller must check before iterating.
 */
package app.foodmenu;

import java.util.List;

import app.menu4.Category;
import app.menu4.DailyMenu;

import com.google.gson.annotations.SerializedName;

/**
 * A DFJ / Aroma v2 menu as the venue's menu URL serves it: the diet categories (name and
 * description, shown as markings) and one entry per served day. Days arrive in any order and
 * across several weeks; FoodTableFragment sorts and groups them.
 */
public class MenuResponse {
    @SerializedName("categories")
    private List<Category> categories;

    @SerializedName("menus")
    private List<DailyMenu> dailyMenus;

    public List<Category> getCategories() {
        return categories;
    }

    public List<DailyMenu> getDailyMenus() {
        return dailyMenus;
    }
}
