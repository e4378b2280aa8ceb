/*
 * Gson-mapped menu day carrying a numeric date, a weekday number and the meal options served that
 * day; getDate turns the stored number into a Date.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Day implements Serializable {
    @SerializedName("date")
    private int date;
    @SerializedName("weekday")
    private int weekday;
    @SerializedName("mealoptions")
    private List<MealOption> mealOptions;

    /**
     * The int is turned into its decimal digits and parsed as four year, two month and two day
     * digits with the default locale; a number that does not parse prints its stack trace and
     * yields null, so callers must handle a null Date.
     */
    public Date getDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());
        try {
            return simpleDateFormat.parse(String.valueOf(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<MealOption> getMealOptions() {
        return mealOptions;
    }
}
