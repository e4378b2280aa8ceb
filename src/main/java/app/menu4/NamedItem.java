package app.menu4;

import ej.c_2;

/**
 * An id and name pair, both strings, with getters only.
 */
public class NamedItem {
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
