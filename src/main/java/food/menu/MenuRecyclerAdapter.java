/*
 * Shows restaurants as radio-button rows and keeps at most one selected. The selection is stored
 * as a restaurant id in selectedPosition. onBindViewHolder checks each row's button against that
 * id and tracks, in selectedButton, which bound RadioButton currently shows it. A tap on a row or
 * its button reports the restaurant to the OnMenuItemSelectedListener, stores the new id and
 * unchecks the previously tracked button, so the old and new rows update without a rebind.
 * findSelected turns the stored id back into a RestaurantHolder.
 */
package food.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.menu.RestaurantHolder;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MenuRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.MenuViewHolder> {
    private final String tag = this.getClass().getSimpleName();
    private final OnMenuItemSelectedListener listener;
    /**
     * Holds a restaurant id, not an adapter index, and -1 means nothing is chosen. Because it is
     * public it can be changed from outside; the change shows on the next bind.
     */
    public int selectedPosition = -1;
    private final List<RestaurantHolder> items;
    private final Context context;
    /**
     * Only a reference to a recycled view. It must be dropped when that view is rebound to a
     * different restaurant.
     */
    private RadioButton selectedButton = null;

    public MenuRecyclerAdapter(Context context, List<RestaurantHolder> items, OnMenuItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    /**
     * Scans the list passed in, not the adapter's own, and returns the first restaurant whose id
     * equals selectedPosition. It returns null when nothing matches, when the selection is -1 and
     * no id equals it, or when any exception occurs during the scan, such as a null list or item.
     */
    public RestaurantHolder findSelected(List<RestaurantHolder> restaurants) {
        try {
            for (RestaurantHolder item : restaurants) {
                if (!(item.getRestaurant().getId() == selectedPosition)) {
                    continue;
                }
                return item;
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    @Override
    public void onBindViewHolder(@NonNull final MenuViewHolder holder, int position) {
        final RestaurantHolder restaurant = items.get(position);
        holder.radioButton.setChecked(restaurant.getRestaurant().getId() == (selectedPosition));
        // Needed because holders are recycled: if this holder showed the selected restaurant
        // before and now shows another, the tracked button is dropped so a later tap does not
        // uncheck an unrelated row.
        if (restaurant.getRestaurant().getId() == selectedPosition) {
            selectedButton = holder.radioButton;
        } else if (selectedButton == holder.radioButton) {
            selectedButton = null;
        }
        holder.roleName.setText(restaurant.getRestaurant().getName());
        holder.profileImage.setVisibility(View.GONE);
        holder.schoolName.setText(restaurant.getRestaurant().getDescription());

        View.OnClickListener onClickListener = v -> {
            // Tapping the restaurant that is already selected does nothing, so the listener hears
            // each change once.
            if (selectedPosition != restaurant.getRestaurant().getId()) {
                listener.onItemSelected(position, restaurant);
                selectedPosition = restaurant.getRestaurant().getId();
                holder.radioButton.setChecked(true);
                // selectedButton is the button showing the selected restaurant. Other rows pick up
                // the new state through the setChecked call at the top of this method when rebound.
                if (selectedButton != null)
                    selectedButton.setChecked(false);
                selectedButton = holder.radioButton;
            }
        };

        // The same handler is set on the button and on the whole row, so tapping anywhere in the
        // card selects it.
        holder.radioButton.setOnClickListener(onClickListener);
        holder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wilma_food_menu, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        // Every row is rebound, so each button's checked state is worked out again from
        // selectedPosition.
        notifyDataSetChanged();
    }

    public interface OnMenuItemSelectedListener {
        void onItemSelected(int position, RestaurantHolder restaurant);
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        TextView roleName;
        CircleImageView profileImage;
        TextView schoolName;
        private final RadioButton radioButton;
        private final CardView card;

        MenuViewHolder(View itemView) {
            super(itemView);
            roleName = itemView.findViewById(R.id.roleName);
            profileImage = itemView.findViewById(R.id.roleProfileImage);
            schoolName = itemView.findViewById(R.id.roleSchool);
            radioButton = itemView.findViewById(R.id.radioButton3);
            card = itemView.findViewById(R.id.rootCard);
        }
    }
}
