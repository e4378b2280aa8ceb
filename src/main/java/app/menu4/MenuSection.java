package app.menu4;

import java.util.List;

import ej.c_2;

/**
 * A named group of meals; not Serializable, unlike Meal.
 */
public class MenuSection {
	@c_2("name")
	private String name;
	@c_2("meals")
	private List<Meal> meals;

	public List<Meal> getMeals() {
		return meals;
	}

	public String getName() {
		return name;
	}
}
