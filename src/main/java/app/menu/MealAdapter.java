/*
 * Binds one row per meal option of a day: a header name, a multi-line list of foods and a
 * read-only star bar showing the average rating. The rating comes from building a hash id out of
 * the menu info and the meal, then looking that id up in the rating table's map of rating lists. A
 * click on a row reports its position and its MenuDay to the listener.
 */
package app.menu;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.hashing.HashIds;
import app.model.MenuItem2;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import food.model.MenuDay;
import food.model.MenuInfo;

import java.math.BigDecimal;
import java.util.List;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
    private final List<MenuDay> meals;
    private final MealClickListener listener;
    private final String tag = this.getClass().getSimpleName();
    private final FoodTable ratings;
    private final MenuInfo options;

    public MealAdapter(List<MenuDay> meals, FoodTable ratings, MenuInfo options, MealClickListener listener) {
        this.meals = meals;
        this.ratings = ratings;
        this.listener = listener;
        this.options = options;
    }

    public interface MealClickListener {
        void onMealClicked(int position, MenuDay mealOption);
    }


    public class MealViewHolder extends RecyclerView.ViewHolder {
        TextView mealName;
        TextView foodList;
        RatingBar ratingBar;

        MealViewHolder(View itemView) {
            super(itemView);
            mealName = itemView.findViewById(R.id.meal);
            foodList = itemView.findViewById(R.id.food);
            ratingBar = itemView.findViewById(R.id.ratingBar);
        }
    }


    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        MealViewHolder viewHolder = new MealViewHolder(layoutInflater.inflate(R.layout.meal_hyvinkaa, parent, false));
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(MealViewHolder holder, int position) {
        MenuDay mealOption = meals.get(position);
        SpannableStringBuilder strb = new SpannableStringBuilder();
        for (MenuItem2 menuItem : mealOption.getMeals()) {
            // When diets are present they are wrapped in i tags and the string is parsed as HTML,
            // so they appear in italics after the name. For example, Soup with diets L, G becomes
            // Soup followed by an italic L, G.
            String itemStr = menuItem.getDiets() != null && !menuItem.getDiets().isEmpty() ? menuItem.getName() + " <i>" + menuItem.getDiets() + "</i>" : menuItem.getName();
            strb.append(HtmlCompat.fromHtml(itemStr, HtmlCompat.FROM_HTML_MODE_COMPACT));
            // A newline follows every item except the one at the last index, so the list has no
            // trailing line break.
            if (mealOption.getMeals().size() - 1 != mealOption.getMeals().indexOf(menuItem)) {
                strb.append("\n");
            }
        }


        holder.foodList.setText(strb);
        new StringBuilder().append("meal ").append(strb.toString());
        holder.mealName.setText(mealOption.getHeader().getName());
        // Indicator mode makes the bar display-only, with a maximum of five stars.
        holder.ratingBar.setIsIndicator(true);
        holder.ratingBar.setMax(5);
        // The value stays 0.0 when the id has no entry or an empty list, which shows zero stars.
        double rating = 0.0;
        try {
            String hashid = HashIds.buildHashId(options, mealOption);
            if (ratings.getRatings().containsKey(hashid)) {
                List<MealRating> ratingList = ratings.getRatings().get(hashid);
                ratings.getRatings().toString();
                if (ratingList != null && !ratingList.isEmpty()) {
                    for (MealRating mealRating : ratingList) {
                        rating += (double) mealRating.getRatingStars();
                    }
                    // Average of the stars. For example, ratings 4, 4 and 5 sum to 13, and 13
                    // divided by 3 gives 4.333…, which the rounding below turns into 4.3.
                    rating /= (double) ratingList.size();
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // The click reports the position captured at bind time.
        int finalPosition = position;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMealClicked(finalPosition, mealOption);
            }
        });

        BigDecimal bigDecimal = new BigDecimal(rating);
        // Rounds half up to one decimal before the value goes to the bar, so 4.25 becomes 4.3.
        BigDecimal rounded = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        holder.ratingBar.setRating(rounded.floatValue());


    }

    @Override
    public int getItemCount() {
        return meals.size();
    }
}
