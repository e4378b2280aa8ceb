/*
 * A two-level RecyclerView adapter. Each outer row is one MenuSection, with a label from dayLabel
 * and a nested RecyclerView of its own. That nested list's ItemAdapter binds each MenuItem2
 * through MenuItemHolder.bind, using the outer adapter's current ratings and listener. ratings is
 * the only field that changes, and ItemAdapter reads it from the outer instance at bind time, so a
 * setRatings reaches every dish row bound afterwards. sections is kept by reference, not copied.
 */
package app.menu.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.menu.model.MenuItem2;
import app.menu.model.MenuSection;
import app.schedule2.FoodTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The stored menu, one row per day (R.layout.day_hyvinkaa): the day's name, or today or tomorrow,
 * above its dishes (MenuItemHolder). A section's offset is its distance in days from today.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.DayHolder> {
    private final Context context;
    private final List<MenuSection> sections;
    private final MenuItemHolder.Listener listener;
    private FoodTable ratings;

    public MenuAdapter(Context context, List<MenuSection> sections, FoodTable ratings, MenuItemHolder.Listener listener) {
        this.context = context;
        this.sections = sections;
        this.ratings = ratings;
        this.listener = listener;
    }

    /**
     * The ratings arrive with the menu; rows bound from now on show them.
     */
    public void setRatings(FoodTable ratings) {
        this.ratings = ratings;
    }

    private String dayLabel(MenuSection section) {
        // Offsets 0 and 1 get the fixed today and tomorrow strings. Every other offset, negative
        // ones included, gets a weekday name.
        if (section.getOffset() == 0) {
            return context.getString(R.string.wilma_today);
        } else if (section.getOffset() == 1) {
            return context.getString(R.string.wilma_tomorrow);
        }
        Calendar day = Calendar.getInstance();
        List<MenuItem2> items = section.getMenuItems();
        // The first dish's serve date decides the weekday. Only without one does the offset count
        // from today: offset 3 on a Monday gives Thursday.
        if (items != null && !items.isEmpty() && items.get(0).getServeDate() != null) {
            day.setTime(items.get(0).getServeDate());
        } else {
            day.add(Calendar.DAY_OF_YEAR, section.getOffset());
        }
        // The weekday name follows Locale.getDefault(), which ThemeStore.apply sets to the chosen
        // language.
        return day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.day_hyvinkaa, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DayHolder holder, int position) {
        MenuSection section = sections.get(position);
        holder.dayName.setText(dayLabel(section));
        // Each bind creates a new layout manager and adapter, so a recycled day row never keeps
        // the previous day's dishes.
        holder.items.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        // A null dish list shows an empty day instead of failing in getItemCount.
        holder.items.setAdapter(new ItemAdapter(section.getMenuItems() != null ? section.getMenuItems() : new ArrayList<>()));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    /**
     * The holder is static, so it keeps no reference to the adapter. The two views are looked up
     * once per inflated row.
     */
    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView dayName;
        final RecyclerView items;

        DayHolder(View itemView) {
            super(itemView);
            dayName = itemView.findViewById(R.id.day);
            items = itemView.findViewById(R.id.meals);
        }
    }

    /**
     * The dishes of one day.
     */
    private class ItemAdapter extends RecyclerView.Adapter<MenuItemHolder> {
        private final List<MenuItem2> items;

        ItemAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public MenuItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MenuItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.meal_hyvinkaa, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MenuItemHolder holder, int position) {
            // ratings is read from the outer adapter at each bind, not captured when this adapter
            // was created.
            holder.bind(items.get(position), ratings, listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
