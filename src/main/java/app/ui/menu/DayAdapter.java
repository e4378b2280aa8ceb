/*
 * RecyclerView adapter that shows one row per DailyMenu, with a weekday name and a nested list of
 * its menu sections. The weekday name is swapped for a today or tomorrow label when the date
 * matches. For each section it builds a MealPlan whose id is a hash of the section's meals, then
 * hands the plans, the shared FoodTable ratings and the click listener to a new MealAdapter. Each
 * bind creates a fresh nested adapter and layout manager.
 */
package app.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.hash2.HashId;
import app.menu4.DailyMenu;
import app.menu4.MealPlan;
import app.menu4.MenuSection;
import app.schedule2.FoodTable;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private final String tag = this.getClass().getSimpleName();
    private final List<DailyMenu> items;
    private final MealAdapter.OnMealClickListener listener;
    private final FoodTable ratings;

    public DayAdapter(List<DailyMenu> items, FoodTable ratings, MealAdapter.OnMealClickListener listener) {
        this.items = items;
        this.ratings = ratings;
        this.listener = listener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.day_hyvinkaa, parent, false);
        return new DayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        DailyMenu menu = items.get(position);

        Calendar cal = Calendar.getInstance();
        cal.setTime(menu.getDate());
        Calendar tom_cal = Calendar.getInstance();
        // Now plus one day, which rolls over the year, so Dec 31 gives Jan 1 of the next year;
        // that is why the year is compared as well.
        tom_cal.add(Calendar.DAY_OF_YEAR, 1);  // tomorrow


        String day = cal.getDisplayName(Calendar.DAY_OF_WEEK,
                Calendar.LONG, Locale.getDefault());


        holder.dayName.setText(day);
        // Day of year alone would also match the same date in another year, so the year must match
        // too.
        boolean is_today = cal.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) &&
                cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);

        boolean is_tom = cal.get(Calendar.DAY_OF_YEAR) == tom_cal.get(Calendar.DAY_OF_YEAR) &&
                cal.get(Calendar.YEAR) == tom_cal.get(Calendar.YEAR);

        // Today wins over tomorrow; any other date keeps the localized weekday name set above.
        if (is_today)
            holder.dayName.setText(R.string.wilma_today);
        else if (is_tom)
            holder.dayName.setText(R.string.wilma_tomorrow);

        holder.mealsList.setLayoutManager(
                new LinearLayoutManager(holder.itemView.getContext())
        );

        // This local list shadows the items field and holds only the plans for this one day.
        List<MealPlan> items = new ArrayList<MealPlan>();

        for (MenuSection section : menu.getMenus()) {

            // A section whose hash cannot be computed is logged and left out, so the nested list
            // can have fewer rows than the day has sections.
            try {
                items.add(new MealPlan(
                        HashId.computeHashId(section.getMeals()),
                        section.getName(),
                        section.getMeals()
                ));
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        // The listener is passed through unchanged, so meal clicks reach whoever built this
        // DayAdapter.
        MealAdapter adapter = new MealAdapter(
                items,
                ratings,
                listener
        );
        holder.mealsList.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayName;
        RecyclerView mealsList;

        DayViewHolder(View view) {
            super(view);
            dayName = view.findViewById(R.id.day);
            mealsList = view.findViewById(R.id.meals);
        }
    }
}
