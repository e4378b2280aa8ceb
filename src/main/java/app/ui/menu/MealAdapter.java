/*
 * Shows each MealPlan as a subtitle, its meal names one per line, and a read-only star bar. The
 * bar holds the average of the FoodTable ratings stored under the plan's title, rounded to one
 * decimal. Tapping a row sends its position and plan to OnMealClickListener.
 */
package app.ui.menu;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.math.BigDecimal;
import java.util.List;

import app.menu4.Meal;
import app.menu4.MealPlan;
import app.model2.MealRating;
import app.schedule2.FoodTable;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
    private final List<MealPlan> items;
    private final FoodTable ratings;
    private final OnMealClickListener listener;
    private final String tag = this.getClass().getSimpleName();

    public MealAdapter(List<MealPlan> items, FoodTable ratings, OnMealClickListener listener) {
        this.items = items;
        this.ratings = ratings;
        this.listener = listener;
    }

    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meal_hyvinkaa, parent, false);
        return new MealViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MealViewHolder holder, int position) {
        MealPlan meal = items.get(position);
        SpannableStringBuilder foodItem = new SpannableStringBuilder();


        // Joins the meal item names, each passed through HtmlCompat.fromHtml with 63, one per line.
        for (Meal item : meal.getItems()) {
            foodItem.append(androidx.core.text.HtmlCompat.fromHtml(item.getName(), 63));

            // The newline is skipped only where indexOf gives the last index; if the last element
            // equals an earlier one, indexOf returns the earlier index and a trailing newline is
            // appended.
            if (meal.getItems().size() - 1 != meal.getItems().indexOf(item))
                foodItem.append("\n");


        }
        holder.food.setText(foodItem);
        new StringBuilder().append("meal ").append(foodItem.toString());
        holder.meal.setText(meal.getSubtitle());
        // Indicator mode stops the user from changing the stars, and the maximum is five.
        holder.ratingBar.setIsIndicator(true);
        holder.ratingBar.setMax(5);

        // Stays 0 when the title has no entry, the entry is null or empty, or anything throws, so
        // the bar then shows no stars.
        double overAllRating = 0;
        try {

            // Ratings are looked up by the plan's title, not by its hash id.
            if (ratings.getRatings().containsKey(meal.getTitle())) {
                List<MealRating> justRatingsforThis = ratings.getRatings().get(meal.getTitle());
                ratings.getRatings().toString();
                if (justRatingsforThis != null && !justRatingsforThis.isEmpty()) {
                    for (MealRating justRatingsforTh : justRatingsforThis) {
                        overAllRating = overAllRating + ((double) justRatingsforTh.getRatingStars());
                    }
                    // Plain mean of the stars: ratings 4, 5 and 5 give 14 / 3 = 4.666…
                    overAllRating = overAllRating / ((double) justRatingsforThis.size());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time.
                listener.onMealClicked(position, meal);
            }
        });

        BigDecimal bd = new BigDecimal(overAllRating);
        // Half-up at one decimal turns 4.666… into 4.7, which becomes the float given to the bar.
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        float overallRate = bd.floatValue();

        holder.ratingBar.setRating(overallRate);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnMealClickListener {
        void onMealClicked(int position, MealPlan meal);
    }

    public class MealViewHolder extends RecyclerView.ViewHolder {
        TextView meal;
        TextView food;
        RatingBar ratingBar;

        MealViewHolder(View view) {
            super(view);
            meal = view.findViewById(R.id.meal);
            food = view.findViewById(R.id.food);
            ratingBar = view.findViewById(R.id.ratingBar);
        }
    }
}
