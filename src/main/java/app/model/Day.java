package app.model;

import ej.c_2;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Day implements Serializable {
    @c_2("date")
    private int date;
    @c_2("weekday")
    private int weekday;
    @c_2("mealoptions")
    private List<MealOption> mealOptions;

    /**
     * Reads the stored int as eight digits in yyyyMMdd order and turns them into a Date. Returns
     * null when they do not parse.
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
