/*
 * Single-choice list of NamedItems with a radio button per row. selectedId holds the chosen item's
 * id and selectedButton the radio button that currently shows it. Clicks go through onRowClicked,
 * which notifies the listener only when the choice changes, checks the new button and unchecks the
 * old one. findSelected maps the stored id back to an item in any given list.
 */
package app.ui.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.menu4.NamedItem;

public class FoodMenuAdapter extends RecyclerView.Adapter<FoodMenuAdapter.FoodViewHolder> {
    private final FoodMenuAdapter.OnFoodSelectedListener listener;
    private final List<NamedItem> items;
    /**
     * Starts empty, meaning nothing is chosen, and is public, so code outside can read or preset
     * the choice before binding.
     */
    public String selectedId = "";
    /**
     * Tracks the one checked button so it can be unchecked when another row is chosen; binding
     * keeps it in step with recycled holders.
     */
    private RadioButton selectedButton = null;

    public FoodMenuAdapter(List<NamedItem> items, FoodMenuAdapter.OnFoodSelectedListener listener) {
        this.listener = listener;
        this.items = items;

    }


    private void onRowClicked(NamedItem item, int position, FoodViewHolder holder, View view) {
        // Clicking the row that is already chosen does nothing. The listener runs before
        // selectedId is updated, so inside the callback selectedId still holds the previous id.
        if (!selectedId.equals(item.getId())) {
            listener.onSelected(position, item);
            selectedId = item.getId();
            holder.radioButton.setChecked(true);
            if (selectedButton != null) selectedButton.setChecked(false);

            selectedButton = holder.radioButton;

        }
    }

    /**
     * Returns the first item whose id equals selectedId, or null when none matches; an exception,
     * such as from a null list or an item with a null id, is swallowed and also gives null.
     */
    public NamedItem findSelected(List<NamedItem> items) {
        try {
            for (NamedItem item : items) {
                if (item.getId().equals(this.selectedId)) {
                    return item;
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    @Override
    public FoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wilma_food_menu, parent, false);
        return new FoodViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FoodViewHolder holder, int position) {
        NamedItem item = items.get(position);
        // Recycled holders can carry a stale checked state, so every bind sets it afresh from
        // selectedId.
        holder.radioButton.setChecked(item.getId().equals(selectedId));
        if (item.getId().equals(selectedId)) {
            selectedButton = holder.radioButton;
        } else if (selectedButton == holder.radioButton) {
            selectedButton = null;
        }
        holder.name.setText(item.getName());
        // The shared row layout has school and image views that this list never fills, so both are
        // hidden.
        holder.school.setVisibility(View.GONE);
        holder.profileImage.setVisibility(View.GONE);
        // Row and radio button share one handler, so tapping either selects; item and position are
        // captured at bind time.
        View.OnClickListener click = view -> {
            onRowClicked(item, position, holder, view);
        };
        holder.radioButton.setOnClickListener(click);
        holder.itemView.setOnClickListener(click);


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnFoodSelectedListener {
        void onSelected(int position, NamedItem item);
    }


    public class FoodViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView school;
        CircleImageView profileImage;
        private final RadioButton radioButton;
        private final CardView card;


        FoodViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.roleName);
            profileImage = view.findViewById(R.id.roleProfileImage);
            school = view.findViewById(R.id.roleSchool);

            radioButton = view.findViewById(R.id.radioButton3);
            card = view.findViewById(R.id.rootCard);
        }
    }
}
