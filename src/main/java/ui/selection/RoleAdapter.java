/*
 * Lists kitchens as single-choice rows that show only the kitchen name, and tracks the choice by
 * kitchen key in selectedId. A click notifies the listener once per change, stores the key and
 * moves the check from the tracked radio to the clicked one. Each bind re-derives a row's check
 * from selectedId. findSelected resolves the stored key against whatever kitchen list the caller
 * passes.
 */
package ui.selection;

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

import app.model.Kitchen;

import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> {
    private List<Kitchen> kitchens;
    private String tag = this.getClass().getSimpleName();
    private Context context;
    private OnRoleSelectedListener listener;
    private RadioButton selectedRadio = null;
    /**
     * Key of the selected kitchen, compared with equals against each kitchen's key in bind, in the
     * click handler and in findSelected.
     */
    public String selectedId = "";


    public RoleAdapter(Context context, List<Kitchen> kitchens, OnRoleSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.kitchens = kitchens;
    }


    /**
     * Scans the given list, not the adapter's own, for the first kitchen whose key equals
     * selectedId. Returns null when none matches or when the scan throws.
     */
    public Kitchen findSelected(List<Kitchen> kitchens) {
        try {
            for (final Kitchen kitchen : kitchens) {
                if (kitchen.getKey().equals(selectedId)) {
                    new StringBuilder()
                            .append("UNIFID: ")
                            .append(kitchen.getKey());

                    new StringBuilder()
                            .append("MMID: ")
                            .append(selectedId);

                    new StringBuilder()
                            .append("KID: ")
                            .append(kitchen.getKitchenId());

                    new StringBuilder()
                            .append("CUSTID: ")
                            .append(kitchen.getCustomerId());

                    return kitchen;
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, final int position) {
        final Kitchen kitchen = kitchens.get(position);
        // A recycled holder keeps the previous row's check, so it is reset from selectedId, and a
        // matching row becomes the tracked radio.
        holder.radioButton.setChecked(kitchen.getKey().equals(selectedId));
        if (kitchen.getKey().equals(selectedId)) {
            selectedRadio = holder.radioButton;
        }
        holder.roleNameView.setText(kitchen.getKitchenName());
        // A kitchen row shows only its name, so the school and profile image views are hidden.
        holder.schoolView.setVisibility(View.GONE);
        holder.profileImageView.setVisibility(View.GONE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated clicks on the selected row are ignored, so onRoleSelected fires once
                // per change, before selectedId is updated.
                if (!selectedId.equals(kitchen.getKey())) {
                    listener.onRoleSelected(position, kitchen);
                    selectedId = kitchen.getKey();
                    // Only the last checked radio is unchecked here. Rows off screen rely on the
                    // bind-time check.
                    if (selectedRadio != null) {
                        selectedRadio.setChecked(false);
                    }
                    holder.radioButton.setChecked(true);
                    selectedRadio = holder.radioButton;
                }
            }
        };

        // The radio and the whole row share one handler, so a tap anywhere on the row selects it.
        // The handler captures this bind's holder, kitchen and position.
        holder.radioButton.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }


    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wilma_food_menu, parent, false);
        return new RoleViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return kitchens.size();
    }

    public interface OnRoleSelectedListener {
        void onRoleSelected(int position, Kitchen item);
    }

    public class RoleViewHolder extends RecyclerView.ViewHolder {
        TextView roleNameView;
        CircleImageView profileImageView;
        TextView schoolView;
        private RadioButton radioButton;
        private CardView cardView;

        RoleViewHolder(View itemView) {
            super(itemView);
            this.roleNameView = itemView.findViewById(R.id.roleName);
            this.profileImageView = itemView.findViewById(R.id.roleProfileImage);
            this.schoolView = itemView.findViewById(R.id.roleSchool);
            this.radioButton = itemView.findViewById(R.id.radioButton3);
            this.cardView = itemView.findViewById(R.id.rootCard);
        }


    }
}
