/*
 * Gson-mapped pair of a base URL and a store value. getFullUrl joins them with a slash and prints
 * null for any missing part.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AromiInfo implements Serializable {
    @SerializedName("aromiURL")
    private String aromiUrl;

    @SerializedName("aromiStore")
    private String aromiStore;

    public String getAromiStore() {
        return aromiStore;
    }

    public String getAromiUrl() {
        return aromiUrl;
    }

    public String getFullUrl(){
        return aromiUrl + "/"  + aromiStore;
    }
}
