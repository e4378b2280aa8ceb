package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class MenuPeriod {
    @SerializedName("Name")
    private String name;

    @SerializedName("Start")
    private Date Start;

    @SerializedName("End")
    private Date End;

    @SerializedName("Selected")
    private boolean Selected;

    @SerializedName("Days")
    private List<MenuDay> Days;

    /**
     * Unlike the other fields this has no SerializedName annotation. It is set only through setMenu and is
     * null before that.
     */
    private Menu2 menu;

    public MenuPeriod() {
    }

    public List<MenuDay> getDays() {
        return Days;
    }

    public Date getEnd() {
        return End;
    }

    public Menu2 getMenu() {
        return menu;
    }

    public Date getStart() {
        return Start;
    }

    public void setMenu(Menu2 menu) {
        this.menu = menu;
    }
}
