/*
 * Read-only Gson model of a school with uuid, name and logo; values arrive only through
 * deserialization, because there are no setters or explicit constructor.
 */
package app.auth;

import com.google.gson.annotations.SerializedName;

public class SchoolInfo {
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    @SerializedName("logo")
    private String logo;

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }
}
