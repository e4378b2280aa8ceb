/*
 * Serializable, Gson-mapped venue with a name, image reference and id, plus a nested media link.
 */
package app.menu4;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Venue implements Serializable {
	@SerializedName("name")
	private String name;
	@SerializedName("image")
	private String image;
	@SerializedName("id")
	private String id;
	/**
	 * The media link is filled from the JSON key "dfj", not from "media", so renaming the field
	 * leaves parsing unchanged.
	 */
	@SerializedName("dfj")
	private MediaLink media;

	public MediaLink getMedia() {
		return media;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}
}
