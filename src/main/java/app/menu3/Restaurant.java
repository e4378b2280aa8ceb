package app.menu3;

import ej.c_2;

import java.io.Serializable;

/**
 * AromiInfo is Serializable too, so this object, including aromi, can be serialized as a whole.
 */
public class Restaurant implements Serializable {
    @c_2("image")
    private String image;

    @c_2("name")
    private String name;

    @c_2("id")
    private String id;

    @c_2("aromi")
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
