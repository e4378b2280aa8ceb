package app.menu4;

import java.io.Serializable;

import ej.c_2;

/**
 * The id is a String here, unlike CourseItem's int lesson id.
 */
public class Meal implements Serializable {
	@c_2("id")
	private String id;
	@c_2("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
