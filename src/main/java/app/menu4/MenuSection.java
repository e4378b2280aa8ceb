/*
 * Gson-mapped, named section of a daily menu, holding the meals listed under the JSON key "meals".
 */
package app.menu4;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class MenuSection {
	@SerializedName("name")
	private String name;
	@SerializedName("meals")
	private List<Meal> meals;

	public List<Meal> getMeals() {
		return meals;
	}

	public String getName() {
		return name;
	}
}
