/*
 * Gson-mapped menu type with an id, a name and the menus of that type; getName returns the
 * menuTypeName value.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MenuType implements Serializable {
    @SerializedName("menuTypeId")
    private int menuTypeId;
    @SerializedName("menuTypeName")
    private String menuTypeName;
    @SerializedName("menus")
    private List<Menu2> menus;

    public List<Menu2> getMenus() {
        return menus;
    }

    public int getMenuTypeId() {
        return menuTypeId;
    }

    public String getName() {
        return menuTypeName;
    }
}
