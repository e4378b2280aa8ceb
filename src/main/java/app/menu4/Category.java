package app.menu4;

import java.io.Serializable;

import ej.c_2;

/**
 * Name and description with getters only; no setters.
 */
public class Category implements Serializable {
	@c_2("name")
	private String name;
	@c_2("description")
	private String description;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}
}
