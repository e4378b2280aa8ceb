/*
 * Lists the days of one week's menu, each row showing a weekday label and a nested MealAdapter
 * over that day's set menus. The constructor prunes the given list before any binding, and each
 * bind builds a fresh MealAdapter that shares this adapter's ratings, session and click listener.
 * A data observer on each row keeps a no-food placeholder and the meal list in step with the
 * nested adapter's item count.
 */
package app.menu2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.menus.DailyMenu;
import app.menus.SetMenu;
import app.model.menu.RestaurantHolder;
import app.schedule2.FoodTable;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private final RestaurantHolder session;
    private final MealAdapter.MealClickListener listener;
    private final FoodTable ratings;
    private final List<DailyMenu> weeks;
    private final String logTag = getClass().getSimpleName();

    public DayAdapter(List<DailyMenu> items, RestaurantHolder session, FoodTable ratings, MealAdapter.MealClickListener listener) {
        this.weeks = items;
        this.session = session;
        this.ratings = ratings;
        this.listener = listener;
        // Prunes the caller's list in place: days with no set menus are removed, and for the
        // remaining days any set menu without meals is removed. A day is checked before its set
        // menus are pruned, so a day whose set menus all lack meals stays with an empty list, and
        // its row then shows the no-food view.
        Iterator<DailyMenu> iter = items.iterator();
        while (iter.hasNext()) {
            DailyMenu menu = iter.next();
            if (menu.getSetMenus().isEmpty()) {
                iter.remove();
            } else {
                Iterator<SetMenu> setMenuIterator = menu.getSetMenus().iterator();
                while (setMenuIterator.hasNext()) {
                    if (setMenuIterator.next().getMeals().isEmpty()) {
                        setMenuIterator.remove();
                    }
                }
            }
        }
    }


    /**
     * Shows exactly one of the two views: with a count of 0 the placeholder becomes visible and
     * the list gone, and with any positive count it is the reverse.
     */
    private void updateEmptyState(RecyclerView.Adapter<?> dayAdapter, View foodNotAvaialbe, View mealList) {
        int sugnature = dayAdapter.getItemCount();
        int visible = sugnature > 0 ? View.VISIBLE : View.GONE;
        foodNotAvaialbe.setVisibility(visible == View.GONE ? View.VISIBLE : View.GONE);
        mealList.setVisibility(visible == View.GONE ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onBindViewHolder(DayViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final DailyMenu menu = weeks.get(position);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(menu.getDate());
            // Now plus one day; adding through Calendar rolls the year, so on the last day of a
            // year the comparison below still matches the first day of the next year.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.add(Calendar.DAY_OF_YEAR, 1);
            String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            holder.dayName.setText(day);
            // Both day of year and year are compared so that the same date in another year is not
            // labelled today.
            boolean isToday = calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
            boolean isTomorrow = calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
            if (isToday) {
                holder.dayName.setText(R.string.wilma_today);
            } else if (isTomorrow) {
                holder.dayName.setText(R.string.wilma_tomorrow);

            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dayName.setText("");
        }
        holder.mealsList.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        MealAdapter mealAdapter = new MealAdapter(menu.getSetMenus(), ratings, session, listener);
        // Notifications from the nested adapter re-run the empty-state check so the placeholder
        // follows later additions and removals.
        mealAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(mealAdapter, holder.noFoodView, holder.mealsList);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(mealAdapter, holder.noFoodView, holder.mealsList);

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(mealAdapter, holder.noFoodView, holder.mealsList);
            }
        });
        holder.mealsList.setAdapter(mealAdapter);
        // Observer callbacks fire only on later changes, so the initial state is set here once the
        // adapter is attached.
        updateEmptyState(mealAdapter, holder.noFoodView, holder.mealsList);
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_hyvinkaa, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayName;
        RecyclerView mealsList;
        View noFoodView;


        DayViewHolder(View itemView) {
            super(itemView);
            dayName = itemView.findViewById(R.id.day);
            mealsList = itemView.findViewById(R.id.meals);
            noFoodView = itemView.findViewById(R.id.noFoodAvailable);
        }
    }
}
