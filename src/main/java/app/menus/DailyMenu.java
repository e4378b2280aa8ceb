/*
 * Gson model of one day's menu. The date arrives as a "dd.MM.yyyy" string and is parsed on every
 * `getDate` call, which throws `ParseException` when the text does not match. Set menus are
 * returned as deserialized.
 */
package app.menus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;

public class DailyMenu {

    @SerializedName("DayOfWeek")
    private String dayOfWeek;

    @SerializedName("Date")
    private String date;

    @SerializedName("SetMenus")
    private List<SetMenu> setMenus;


    public Date getDate() throws ParseException {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(date);
    }
    

    public List<SetMenu> getSetMenus() {
        return setMenus;
    }
}
