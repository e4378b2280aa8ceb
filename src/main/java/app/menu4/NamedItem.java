/*
 * Gson-mapped id and name pair, taken from matching JSON keys and exposed through getters.
 */
package app.menu4;

import com.google.gson.annotations.SerializedName;

public class NamedItem {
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
