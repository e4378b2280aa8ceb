/*
 * Gson model of a server entry with a name, a URL and an optional former URL; the two-argument
 * constructor leaves formerUrl null.
 */
package app.model2;

import com.google.gson.annotations.SerializedName;

public class ServerInfo {
  @SerializedName("name")
  private String name;
  @SerializedName("url")
  private String url;
  @SerializedName("formerUrl")
  private String formerUrl;

  public ServerInfo(String name, String url) {
    this.name = name;
    this.url = url;
  }

  public ServerInfo(String name, String url, String formerUrl) {
    this.name = name;
    this.url = url;
    this.formerUrl = formerUrl;
  }

  public String getFormerUrl() {
    return formerUrl;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
