/*
 * Gson-mapped, Serializable category with a name and a description, read from JSON keys of the
 * same names and exposed only through getters.
 */
package app.menu4;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Category implements Serializable {
	@SerializedName("name")
	private String name;
	@SerializedName("description")
	private String description;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}
}
