/*
 * Groups the daily menus for the span from startDate to endDate, all three set by the constructor;
 * the list also carries the JSON key "menus".
 */
package app.menu4;

import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class WeeklyMenu {
	private Date startDate;
	private Date endDate;
	@SerializedName("menus")
	private List<DailyMenu> menus;

	public WeeklyMenu(Date start, Date end, List<DailyMenu> menus) {
		this.startDate = start;
		this.endDate = end;
		this.menus = menus;
	}

	public Date getEndDate() {
		return endDate;
	}

	public List<DailyMenu> getMenus() {
		return menus;
	}

	public Date getStartDate() {
		return startDate;
	}
}
