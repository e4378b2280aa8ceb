/*
 * Binds one menu dish to a recycled row: bind writes the name, joins the component names into one
 * text, and averages the dish's star ratings from the FoodTable into a read-only bar. The rating
 * lookup needs a non-null table, ratings map and display name; otherwise the bar shows zero. The
 * row click is wired again on every bind and reports the holder's position at click time together
 * with the bound dish.
 */
package app.menu.list;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.Digests;
import app.menu.model.MenuComponent;
import app.menu.model.MenuItem2;
import app.model2.MealRating;
import app.schedule2.FoodTable;

import java.math.BigDecimal;
import java.util.List;

/**
 * One dish of the menu (R.layout.meal_hyvinkaa): its name, its components one per line and the
 * average of its star ratings. Ratings are keyed by the hashed display name, as the dish's own
 * screen stores them.
 */
public class MenuItemHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private final TextView componentsView;
    private final RatingBar ratingBar;

    public MenuItemHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.meal);
        componentsView = itemView.findViewById(R.id.food);
        ratingBar = itemView.findViewById(R.id.ratingBar);
    }

    public void bind(final MenuItem2 menuItem, FoodTable ratings, final Listener listener) {
        nameView.setText(menuItem.getDisplayName());

        // Names are joined with a newline between them and none at the ends: components "soup" and
        // "bread" give "soup\nbread".
        StringBuilder components = new StringBuilder();
        if (menuItem.getComponents() != null) {
            for (MenuComponent component : menuItem.getComponents()) {
                if (components.length() > 0) {
                    components.append("\n");
                }
                components.append(component.getName());
            }
        }
        componentsView.setText(components);
        // A dish with no components, or a null list, leaves the text empty, so the line is hidden
        // rather than left blank.
        componentsView.setVisibility(components.length() == 0 ? View.GONE : View.VISIBLE);

        // Stays 0.0 when no rating exists for the dish, so an unrated dish shows an empty bar.
        double rating = 0.0;
        if (ratings != null && ratings.getRatings() != null && menuItem.getDisplayName() != null) {
            try {
                List<MealRating> ratingList = ratings.getRatings().get(Digests.hashKey(menuItem.getDisplayName()));
                if (ratingList != null && !ratingList.isEmpty()) {
                    for (MealRating mealRating : ratingList) {
                        rating += mealRating.getRatingStars();
                    }
                    // Plain mean of the stars: ratings 4 and 5 sum to 9 and give 4.5. The empty
                    // list is excluded above, so the size is never zero here.
                    rating /= ratingList.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Read-only, so a touch on the bar cannot change the shown average.
        ratingBar.setIsIndicator(true);
        ratingBar.setMax(5);
        // One decimal, half up: 3.666… shows as 3.7 stars.
        ratingBar.setRating(new BigDecimal(rating).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind, so it follows
                // moves made since the bind.
                listener.openMenuItem(getBindingAdapterPosition(), menuItem);
            }
        });
    }

    public interface Listener {
        void openMenuItem(int adapterPosition, MenuItem2 menuItem);
    }
}
