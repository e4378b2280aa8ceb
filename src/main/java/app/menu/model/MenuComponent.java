package app.menu.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Menu component
 */

public class MenuComponent implements Serializable {

    /**
     * The key given to SerializedName is "Name", capitalised unlike the field.
     */
    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
