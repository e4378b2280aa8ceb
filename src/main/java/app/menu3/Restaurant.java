/*
 * Gson-mapped restaurant with an image, name, id and a nested AromiInfo. getAromi returns null
 * when the JSON lacks the aromi key, so check it before calling getFullUrl.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Restaurant implements Serializable {
    @SerializedName("image")
    private String image;

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("aromi")
    private AromiInfo aromi;

    public Restaurant() {
    }

    public AromiInfo getAromi() {
        return aromi;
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
