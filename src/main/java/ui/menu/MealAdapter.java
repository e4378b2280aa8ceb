/*
 * Lists the meals of one day, showing each meal's name, its type and an average star rating, and
 * forwards row taps to an OnMealClickListener. The rating lookup reads the account's food provider
 * type and stored restaurant from AccountRepository. It then hashes the restaurant store with the
 * meal name and averages the MealRating stars listed under that key in the FoodTable. A failure at
 * any step leaves the rating at zero instead of stopping the bind.
 */
package ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;

import app.hash.HashUtils;
import app.menu3.Meal;
import app.menu3.Menu2;
import app.menu3.Restaurant;
import app.model2.LoginProvider;
import app.model2.MealRating;
import app.schedule2.FoodTable;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MealAdapter extends RecyclerView.Adapter<MealAdapter.MealViewHolder> {
    private final String tag = this.getClass().getSimpleName();
    private final List<Meal> meals;
    private final FoodTable ratingStore;
    private final OnMealClickListener listener;
    private final Menu2 userProfile;

    /**
     * Called with the row position, the tapped meal and the profile given to the adapter's
     * constructor.
     */
    public interface OnMealClickListener {
        void onMealClick(int position, Meal menu, Menu2 userprofile);
    }

    public MealAdapter(List<Meal> mealList, FoodTable ratingStore, Menu2 userProfile, OnMealClickListener listener) {
        this.meals = mealList;
        this.ratingStore = ratingStore;
        this.userProfile = userProfile;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.meal_hyvinkaa, parent, false);
        return new MealViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MealViewHolder holder, int position) {
        final Meal meal = this.meals.get(position);
        holder.foodTextView.setText(meal.getName());
        new StringBuilder().append("meal ").append(meal.getName());
        holder.mealTextView.setText(meal.getMealType());
        // The bar only displays a value: setIsIndicator(true) keeps the user from changing it
        // here, and the range tops out at five stars.
        holder.ratingBar.setIsIndicator(true);
        holder.ratingBar.setMax(5);

        double averageRating = 0;
        AccountRepository accountRepository = AccountRepository.getInstance(holder.itemView.getContext());
        try {
            // A non-numeric stored value makes parseInt throw; the outer catch handles it, and the
            // row shows zero stars.
            int foodProviderType = Integer.parseInt(accountRepository.getCurrentUserValue(21));
            Restaurant restaurant = null;
            // A parse failure leaves restaurant null, and the check below then skips the rating
            // lookup.
            try {
                restaurant = new Gson().fromJson(accountRepository.getCurrentUserString(AuthenticatorService.foodAromiProviderKey), Restaurant.class);
            } catch (Exception ignore) {

            }
            if (LoginProvider.isGeneralType(foodProviderType) && restaurant != null) {
                // Ratings are keyed by a hash of the restaurant id and the meal name
                String hashedName = HashUtils.saltedHash(restaurant.getAromi().getAromiStore(), meal.getName());
                // A meal with no entry under its key, or with an empty list, keeps the default
                // average of zero.
                if (ratingStore.getRatings().containsKey(hashedName)) {
                    List<MealRating> mealRatings = ratingStore.getRatings().get(hashedName);
                    ratingStore.getRatings().toString();
                    if (mealRatings != null && !mealRatings.isEmpty()) {
                        double totalRating = 0;
                        // Example: stars of 4, 4 and 5 total 13, so the average is 13 / 3 = 4.333.
                        for (MealRating mealRating : mealRatings) {
                            totalRating += mealRating.getRatingStars();
                        }
                        averageRating = totalRating / mealRatings.size();
                    }
                }
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener captures the position and meal from this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMealClick(position, meal, userProfile);
            }
        });
        // Show average rating for this meal
        BigDecimal roundedRating = new BigDecimal(averageRating).setScale(1, RoundingMode.HALF_UP);
        // The average is rounded to one decimal with half-up rounding before display, so 4.333
        // becomes 4.3 and 3.75 becomes 3.8.
        holder.ratingBar.setRating(roundedRating.floatValue());
    }

    @Override
    public int getItemCount() {
        return this.meals.size();
    }

    public class MealViewHolder extends RecyclerView.ViewHolder {

        RatingBar ratingBar;
        TextView foodTextView;
        TextView mealTextView;

        MealViewHolder(View itemView) {
            super(itemView);
            mealTextView = itemView.findViewById(R.id.meal);
            foodTextView = itemView.findViewById(R.id.food);
            ratingBar = itemView.findViewById(R.id.ratingBar);
        }
    }
}
