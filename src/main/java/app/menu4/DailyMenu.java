package app.menu4;

import java.util.Date;
import java.util.List;

import ej.c_2;

/**
 * One date with its menu sections; neither is set in this class.
 */
public class DailyMenu {
	@c_2("date")
	private Date date;

	@c_2("menus")
	private List<MenuSection> menus;

	public Date getDate() {
		return date;
	}

	public List<MenuSection> getMenus() {
		return menus;
	}
}
