/*
 * Gson-mapped menu for one date: the "date" key fills a Date and "menus" fills the list of
 * sections served that day.
 */
package app.menu4;

import java.util.Date;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class DailyMenu {
	@SerializedName("date")
	private Date date;

	@SerializedName("menus")
	private List<MenuSection> menus;

	public Date getDate() {
		return date;
	}

	public List<MenuSection> getMenus() {
		return menus;
	}
}
