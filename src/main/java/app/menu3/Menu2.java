/*
 * Gson-mapped menu reference with a start and end date, an id and a link. getMenuId is its only
 * accessor, and MenuPeriod.setMenu attaches one to a period.
 */
package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Menu2 implements Serializable {
    @SerializedName("Start")
    private Date Start;

    @SerializedName("End")
    private Date End;

    @SerializedName("MenuId")
    private String MenuId;

    @SerializedName("LinkUrl")
    private String LinkUrl;

    public Menu2() {
    }

    public String getMenuId() {
        return MenuId;
    }
}
