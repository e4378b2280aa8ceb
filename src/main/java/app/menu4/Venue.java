package app.menu4;

import java.io.Serializable;

import ej.c_2;

public class Venue implements Serializable {
	@c_2("name")
	private String name;
	@c_2("image")
	private String image;
	@c_2("id")
	private String id;
	/**
	 * This field is annotated "dfj", not "media".
	 */
	@c_2("dfj")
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
