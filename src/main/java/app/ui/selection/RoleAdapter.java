/*
 * Presents RestaurantEntry items as a single-choice list in which each row shows a name and a
 * radio button, with the school text and profile image hidden. selectedPosition records the chosen
 * row and selectedRadio the button currently drawn checked. This lets a tap uncheck the old button
 * directly, without rebinding. Bind keeps both in step as holders are reused, and the listener
 * hears only about changes of choice.
 */
package app.ui.selection;

import android.content.Context;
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

import app.menu3.RestaurantEntry;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> {
    /**
     * -1 means nothing is chosen. The field is public, so the owner can read or preset it and then
     * call refresh to redraw.
     */
    public int selectedPosition = -1;
    private Context context;
    private OnRoleChosenListener listener;
    private List<RestaurantEntry> items;
    private String tag = this.getClass().getSimpleName();
    /**
     * Button of the bound row at selectedPosition, or null when no bound holder shows that row.
     */
    private RadioButton selectedRadio = null;

    public RoleAdapter(Context context, List<RestaurantEntry> items, OnRoleChosenListener onRoleChosenListener) {
        this.context = context;
        this.listener = onRoleChosenListener;
        this.items = items;
    }

    /**
     * An out-of-range position, including the initial -1, throws inside get and is turned into
     * null, so callers get null when nothing is selected.
     */
    public RestaurantEntry getSelectedItem() {
        try {
            return items.get(selectedPosition);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
        RestaurantEntry item = items.get(position);
        // Holders are reused, so the checked state is reset from selectedPosition on every bind.
        // If this holder held the selected button but now shows another row, selectedRadio is
        // cleared, so a later tap does not uncheck an unrelated row.
        holder.radioButton.setChecked(position == selectedPosition);
        if (position == selectedPosition) {
            selectedRadio = holder.radioButton;
        } else if (selectedRadio == holder.radioButton) {
            selectedRadio = null;
        }
        holder.roleNameText.setText(item.getName());
        holder.schoolText.setVisibility(View.GONE);
        holder.profileImage.setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected row does nothing. For example, with row 2 selected,
                // a tap on row 5 tells the listener about 5, checks row 5 and unchecks row 2's
                // button if that row is still bound.
                if (selectedPosition != position) {
                    RoleAdapter.this.listener.onRoleChosen(position, item);
                    selectedPosition = position;
                    holder.radioButton.setChecked(true);

                    // Uncheck the previously selected row
                    if (selectedRadio != null) {
                        selectedRadio.setChecked(false);
                    }

                    // The button showing the selected row is remembered; bind drops it when its
                    // holder is recycled for another row.
                    selectedRadio = holder.radioButton;
                }
            }
        };
        // The radio button and the whole row share one listener, so a tap on either selects the
        // row.
        holder.radioButton.setOnClickListener(listener);
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View rootView = in.inflate(R.layout.wilma_food_menu, parent, false);
        return new RoleViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every row after the data it shows has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public class RoleViewHolder extends RecyclerView.ViewHolder {
        TextView roleNameText, schoolText;
        CircleImageView profileImage;
        private RadioButton radioButton;
        private CardView cardView;

        RoleViewHolder(View root) {
            super(root);
            roleNameText = root.findViewById(R.id.roleName);
            profileImage = root.findViewById(R.id.roleProfileImage);
            schoolText = root.findViewById(R.id.roleSchool);
            radioButton = root.findViewById(R.id.radioButton3);
            cardView = root.findViewById(R.id.rootCard);
        }
    }

    public interface OnRoleChosenListener {
        void onRoleChosen(int position, RestaurantEntry selected);
    }
}
