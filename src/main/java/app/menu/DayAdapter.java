/*
 * Binds one row per day of a menu week: a label and a nested meal list. The label is the weekday
 * name unless the day is today or tomorrow. Each bind turns the day's meal options into MenuDay
 * objects and gives them to a new MealAdapter. That adapter also receives the menu info, the
 * rating table and the click listener, all passed in unchanged from the caller.
 */
package app.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model.Day;
import app.model.MealOption;
import app.schedule2.FoodTable;
import food.model.MenuDay;
import food.model.MenuInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {

    private List<Day> days;
    private MenuInfo options;

    private MealAdapter.MealClickListener listener;
    private String tag = this.getClass().getSimpleName();
    private FoodTable ratingStore;

    public DayAdapter(List<Day> days, MenuInfo options, FoodTable ratingStore, MealAdapter.MealClickListener listener) {
        this.days = days;
        this.options = options;
        this.ratingStore = ratingStore;
        this.listener = listener;
    }


    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayLabel;
        RecyclerView mealList;

        DayViewHolder(View itemView) {
            super(itemView);
            dayLabel = itemView.findViewById(R.id.day);
            mealList = itemView.findViewById(R.id.meals);
        }
    }


    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Day page views
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        DayViewHolder viewHolder = new DayViewHolder(layoutInflater.inflate(R.layout.day_hyvinkaa, parent, false));
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        Day day = days.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day.getDate());
        Calendar tmrrw = Calendar.getInstance();
        // Tomorrow is found by adding one day to now. The year is compared as well, so on 31
        // December the next day matches the following year's day-of-year 1.
        tmrrw.add(Calendar.DAY_OF_YEAR, 1);
        // Long weekday name in the default locale, which the code below replaces for today and
        // tomorrow.
        holder.dayLabel.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
        // Both checks compare day-of-year and year only, so the time of day does not matter.
        boolean isToday = calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) &&
                calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        boolean isTomorrow = calendar.get(Calendar.DAY_OF_YEAR) == tmrrw.get(Calendar.DAY_OF_YEAR) &&
                calendar.get(Calendar.YEAR) == tmrrw.get(Calendar.YEAR);
        if (isToday) {
            holder.dayLabel.setText(R.string.wilma_today);
        } else if (isTomorrow) {
            holder.dayLabel.setText(R.string.wilma_tomorrow);
        }

        // A new layout manager and adapter are set on every bind, so a recycled row never keeps
        // the meals of the day it showed before.
        holder.mealList.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        List<MenuDay> dayMeals = new ArrayList<>();
        for (MealOption option : day.getMealOptions()) {
            // Each option serves as the MenuDay header and is paired with its own menu items.
            dayMeals.add(new MenuDay(
                    option, option.getMenuItems()
            ));
        }
        MealAdapter adapter = new MealAdapter(dayMeals, ratingStore, options, listener);
        holder.mealList.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
