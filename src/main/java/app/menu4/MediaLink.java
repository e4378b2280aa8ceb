/*
 * Gson-mapped link with a type and a URL; unlike the other menu models, it lets callers replace
 * the URL after parsing through setUrl.
 */
package app.menu4;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class MediaLink implements Serializable {
	@SerializedName("type")
	private String type;
	@SerializedName("url")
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
