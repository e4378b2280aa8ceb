/*
 * Serializable group of meals under a title and subtitle, built by its constructor rather than
 * parsed; the list passed in is stored as that same reference and returned unchanged.
 */
package app.menu4;

import java.io.Serializable;
import java.util.List;

public class MealPlan implements Serializable {
	private String title;
	private String subtitle;
	private List<Meal> items;

	public MealPlan(String title, String subtitle, List<Meal> items) {
		this.title = title;
		this.subtitle = subtitle;
		this.items = items;
	}

	public String getTitle() {
		return title;
	}

	public List<Meal> getItems() {
		return items;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
