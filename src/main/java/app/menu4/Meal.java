/*
 * Gson-mapped, Serializable meal with an id and a name, taken from matching JSON keys and exposed
 * through getters.
 */
package app.menu4;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Meal implements Serializable {
	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
