/*
 * Shows the user's roles as single-choice rows, each with a name, type label, school and profile
 * image. The image is a stored avatar for the current account when the AvatarRepository has one,
 * and the role's own photo otherwise. Type 7 rows get a generic black account icon and no school.
 * Tapping a row clicks its radio, and onRoleSelected moves the selection and unchecks the radio
 * recorded in selectedRadio; getSelectedRole returns the role at the recorded position, which
 * starts at 0.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import account.AccountRepository;
import app.model2.Role;
import avatar.AvatarRepository;

public class RoleAdapter2 extends RecyclerView.Adapter<RoleAdapter2.RoleHolder> {

    private final List<Role> roles;
    private final Context context;
    private final RoleAdapter.RoleListener listener;
    private final AvatarRepository reviewStore;
    private final AccountRepository userSession;
    /**
     * Defaults to 0, so the first role counts as selected until another is picked.
     */
    private int selectedPosition;
    /**
     * Radio currently shown as checked, or null when no bound view shows the selected row.
     */
    private RadioButton selectedRadio;

    public RoleAdapter2(Context context, List<Role> roles, RoleAdapter.RoleListener listener) {
        this.context = context;
        this.listener = listener;

        this.roles = roles;

        reviewStore = new AvatarRepository(context);
        userSession = AccountRepository.getInstance(context);
    }

    /**
     * Static, so it can serve as a shared click handler. It forwards a row tap to the row's radio,
     * which then runs onRoleSelected.
     */
    private static void clickRadio(View view1) {
        RadioButton radioButton1 = view1.findViewById(R.id.radioButton);
        radioButton1.performClick();
    }

    public Role getSelectedRole() {
        return roles.get(selectedPosition);
    }

    @Override
    public RoleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_role_selectable, parent, false);
        return new RoleHolder(v);
    }

    @Override
    public void onBindViewHolder(RoleHolder holder, int position) {

        Role role = roles.get(position);

        holder.roleNameText.setText(role.getName());
        // Type 7 is handled apart from the others: it gets a tinted generic icon instead of a
        // photo, and an empty school.
        if (role.getType() != 7) {
            Bitmap photo = role.getPhoto();
            // A stored avatar overrides the role's own photo.
            if (reviewStore.hasAvatar(userSession.getCurrentAccount(), role)) {
                photo = reviewStore.getAvatar(role, userSession.getCurrentAccount());
            }

            if (photo != null) {
                holder.profileImage.setImageBitmap(photo);
            } else {
                // Clearing the image keeps a recycled row from showing an earlier role's photo.
                holder.profileImage.setImageDrawable(null);
            }
            holder.schoolText.setText(role.getSchool());
        } else {
            holder.profileImage.setImageResource(R.drawable.ic_account_icon);
            // Mutating keeps the black tint off other users of the same drawable.
            Drawable drawable = holder.profileImage.getDrawable().mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN));
            holder.profileImage.setImageDrawable(drawable);
            holder.schoolText.setText("");
        }
        holder.roleTypeText.setText(roleTypeName(role.getType()));

        // The position tag is how onRoleSelected learns which row's radio was clicked.
        holder.roleRadio.setTag(position);

        holder.itemView.setOnClickListener(RoleAdapter2::clickRadio);

        // The radio reflects the recorded selection; the selected row's radio becomes selectedRadio,
        // and a recycled radio that no longer shows the selected row is dropped.
        holder.roleRadio.setChecked(position == selectedPosition);
        if (position == selectedPosition) {
            selectedRadio = holder.roleRadio;
        } else if (selectedRadio == holder.roleRadio) {
            selectedRadio = null;
        }

        holder.roleRadio.setOnClickListener(this::onRoleSelected);

    }

    private void onRoleSelected(View view) {
        RadioButton radioButton = (RadioButton) view;
        // A checked radio at a new position takes the selection and unchecks the previously
        // recorded radio. A click on the already selected row changes nothing.
        int clickedPosition = (Integer) radioButton.getTag();
        if (radioButton.isChecked()) {
            if (clickedPosition != selectedPosition) {
                if (selectedRadio != null) {
                    selectedRadio.setChecked(false);
                }
                selectedRadio = radioButton;
                selectedPosition = clickedPosition;
            }
        } else {
            selectedRadio = null;

        }
    }

    private String roleTypeName(int roleType) {
        // Role types count from 1, so type 1 reads index 0 of the personTypes array.
        return context.getResources().getStringArray(R.array.personTypes)[roleType - 1];
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    public class RoleHolder extends RecyclerView.ViewHolder {
        TextView roleNameText;
        TextView roleTypeText;
        CircleImageView profileImage;
        TextView schoolText;
        RadioButton roleRadio;

        RoleHolder(View itemView) {
            super(itemView);
            roleNameText = itemView.findViewById(R.id.roleName);
            roleTypeText = itemView.findViewById(R.id.roleType);
            profileImage = itemView.findViewById(R.id.roleProfileImage);
            schoolText = itemView.findViewById(R.id.roleSchool);
            roleRadio = itemView.findViewById(R.id.radioButton);
        }
    }
}
