/*
 * Gson model of a municipality's name and code, both read through getters.
 */
package app.menu.model;

import com.google.gson.annotations.SerializedName;

public class Municipality {

    @SerializedName("Name")
    private String name;
    @SerializedName("Code")
    private String code;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
