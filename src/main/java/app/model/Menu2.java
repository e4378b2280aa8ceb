/*
 * Gson-mapped menu with a name, an additional name, an id and the list of days it covers; the id
 * is read from JSON but has no getter.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Menu2 implements Serializable {
    @SerializedName("menuName")
    private String menuName;
    @SerializedName("menuAdditionalName")
    private String menuAdditionalName;
    @SerializedName("menuId")
    private int menuId;
    @SerializedName("days")
    private List<Day> days;

    public String getMenuAdditionalName() {
        return menuAdditionalName;
    }

    public List<Day> getDays() {
        return days;
    }

    public String getMenuName() {
        return menuName;
    }
}
