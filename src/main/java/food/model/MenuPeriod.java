/*
 * Date range with its list of Day entries, where menuDays is mapped from the "menuDays" JSON key
 * and the two dates carry no annotation. Unlike MenuDay and MenuInfo it does not implement
 * Serializable.
 */
package food.model;

import app.model.Day;

import java.util.Date;
import java.util.List;

public class MenuPeriod {
    private Date startDate;
    private Date endDate;
    @com.google.gson.annotations.SerializedName("menuDays")
    private List<Day> menuDays;

    public MenuPeriod(Date startDate, Date endDate, List<Day> menuDays) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.menuDays = menuDays;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<Day> getMenuDays() {
        return menuDays;
    }

    public Date getStartDate() {
        return startDate;
    }
}
