/*
 * Shows a vertical list of menu days, each row labelled with its weekday and holding a nested list
 * of that day's meals. Binding a row builds a fresh MealAdapter and hands it the rating store,
 * profile and click listener this adapter was given. Meal clicks therefore go straight from the
 * nested adapter to the caller without passing through this class.
 */
package ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.menu3.Menu2;
import app.menu3.MenuDay;
import app.schedule2.FoodTable;

import com.lorvavo.alrara.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private String tag = this.getClass().getSimpleName();
    /**
     * Held by reference, not copied; getItemCount reports its size and onBindViewHolder reads it
     * by position.
     */
    private List<MenuDay> days;
    private FoodTable ratingStore;
    private Menu2 userProfile;
    private MealAdapter.OnMealClickListener listener;

    public DayAdapter(List<MenuDay> dayList, FoodTable ratingStore, Menu2 userProfile, MealAdapter.OnMealClickListener listener) {
        this.days = dayList;
        this.ratingStore = ratingStore;
        this.userProfile = userProfile;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context viewContext = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(viewContext);

        View view = inflater.inflate(R.layout.day_hyvinkaa, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DayViewHolder holder, int position) {
        MenuDay day = this.days.get(position);
        final Calendar dayDate = Calendar.getInstance();
        dayDate.setTime(day.getDate());
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The day name comes from the default locale, such as a full weekday name. It is replaced
        // by the today or tomorrow string when one of the checks below matches.
        String dayOfWeek = dayDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        holder.dayTextView.setText(dayOfWeek);

        boolean isToday = dayDate.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) &&
                dayDate.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        // Tomorrow is found by adding one day to now, so on the last day of a year it rolls into
        // the next year, and the year comparison still matches January 1.
        boolean isTomorrow = dayDate.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) &&
                dayDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR);

        if (isToday){
            holder.dayTextView.setText(R.string.wilma_today);
        }else if (isTomorrow){
            holder.dayTextView.setText(R.string.wilma_tomorrow);
        }

        // Each bind gives the nested list a new layout manager and a new MealAdapter, so a
        // recycled holder never keeps the previous day's meals.
        LinearLayoutManager layoutManager = new LinearLayoutManager(holder.itemView.getContext());
        holder.mealsRecyclerView.setLayoutManager(layoutManager);

        MealAdapter mealAdapter = new MealAdapter(day.getMeals(), ratingStore, userProfile, listener);
        holder.mealsRecyclerView.setAdapter(mealAdapter);
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {

        TextView dayTextView;
        RecyclerView mealsRecyclerView;

        DayViewHolder(View itemView) {
            super(itemView);

            dayTextView = itemView.findViewById(R.id.day);
            mealsRecyclerView = itemView.findViewById(R.id.meals);
        }
    }
}
