package app.menu4;

import java.io.Serializable;

import ej.c_2;

/**
 * The url can be replaced after the link is read; the type cannot.
 */
public class MediaLink implements Serializable {
	@c_2("type")
	private String type;
	@c_2("url")
	private String url;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
