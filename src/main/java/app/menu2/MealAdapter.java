/*
 * Binds each set menu of a day to a row showing its name, its recipes with diet tags and an
 * average star rating. Ratings come from the shared FoodTable, looked up by a signature that
 * Signer computes from the session and the set menu. A row tap is passed to the MealClickListener
 * with the position and the set menu.
 */
package app.menu2;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import app.model.menu.RestaurantHolder;
import app.menus.Recipe;
import app.menus.SetMenu;
import app.model2.MealRating;
import app.schedule2.FoodTable;
import app.util3.Signer;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
    private final List<SetMenu> meals;
    private final MealClickListener listener;
    private final RestaurantHolder session;
    private final FoodTable ratings;

    public MealAdapter(List<SetMenu> menuList, FoodTable ratings, RestaurantHolder globalSession, MealClickListener listener) {
        this.meals = menuList;
        this.ratings = ratings;
        this.listener = listener;
        this.session = globalSession;
    }

    private final String logTag = getClass().getSimpleName();


    @Override
    public void onBindViewHolder(@NonNull MealViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final SetMenu item = meals.get(position);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each recipe becomes one line; a non-empty diet string is wrapped in italic tags and the
        // whole line is parsed as HTML, so markup in the name is rendered as well.
        for (Recipe meal : item.getMeals()) {
            String mealName = meal.getName();
            if (meal.getDiets() != null && !meal.getDiets().isEmpty()) {
                mealName += " <i>" + meal.getDiets() + "</i>";
            }
            sb.append(HtmlCompat.fromHtml(mealName, HtmlCompat.FROM_HTML_MODE_COMPACT));
            // Adds a line break after every recipe except the last one in the list.
            if ((item.getMeals().size() - 1) != item.getMeals().indexOf(meal)) {
                sb.append("\n");
            }
        }

        holder.foodName.setText(sb);
        holder.mealName.setText(item.getName());
        // RatingStars
        holder.ratingBar.setIsIndicator(true);
        // The bar only displays a value and is scaled to five stars.
        holder.ratingBar.setMax(5);
        double averageRatingStars = 0.0;
        try {
            // The average is the mean of all stored star values for this signature, e.g. ratings
            // 4, 5 and 3 give 12 / 3 = 4.0; a missing key or an empty list leaves 0.0.
            String recipeId = Signer.computeSignature(session, item);
            if (ratings.getRatings().containsKey(recipeId)) {
                List<MealRating> ratings = this.ratings.getRatings().get(recipeId);
                if (ratings != null && !ratings.isEmpty()) {
                    for (MealRating rating : ratings) {
                        averageRatingStars += rating.getRatingStars();
                    }
                    averageRatingStars = averageRatingStars / ratings.size();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Any failure while signing or reading ratings is logged and the bar shows 0.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured when this row was bound.
                listener.onMealClick(position, item);
            }
        });
        // Rounded half up to one decimal before display, so 3.666… becomes 3.7 and 4.25 becomes
        // 4.3.
        BigDecimal bigDecimal = new BigDecimal(averageRatingStars);
        bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
        holder.ratingBar.setRating(bigDecimal.floatValue());

    }

    @NonNull
    @Override
    public MealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meal_hyvinkaa, parent, false);
        return new MealViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    public class MealViewHolder extends RecyclerView.ViewHolder {
        TextView mealName;
        TextView foodName;
        RatingBar ratingBar;

        MealViewHolder(View itemView) {
            super(itemView);
            mealName = itemView.findViewById(R.id.meal);
            foodName = itemView.findViewById(R.id.food);
            ratingBar = itemView.findViewById(R.id.ratingBar);
        }
    }

    public interface MealClickListener {
        void onMealClick(int position, SetMenu menu);
    }
}
