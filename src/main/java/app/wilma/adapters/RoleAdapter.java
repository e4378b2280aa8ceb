/*
 * Lists the user's roles in a RecyclerView, each with a name, type label, school and round avatar.
 * onBindViewHolder treats type 7 separately: it shows a generic account icon, tinted black outside
 * dark mode, and no school. Other types show the role's own photo, unless AvatarRepository has a
 * stored avatar for that role under the current account, which then replaces it. The type label
 * comes from the personTypes string array. A tap on the row is passed to onRoleClick, which is the
 * only RoleListener method this adapter calls.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import account.AccountRepository;
import app.chat.ThemeUtils;
import app.model2.Role;
import avatar.AvatarRepository;

import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> {
    private final List<Role> roles;
    private final RoleListener listener;
    private final Context context;
    private final AvatarRepository photoLoader;
    private final AccountRepository settings;
    public RoleAdapter(Context context, List<Role> roles, RoleListener listener){
        this.context = context;
        this.listener = listener;
        this.roles = roles;
        // Both helpers are created once per adapter and reused on every bind.
        photoLoader = new AvatarRepository(context);
        settings = AccountRepository.getInstance(context);
    }

    /**
     * Types start at 1, so type 1 reads element 0 of personTypes. A type of 0, or one past the
     * array's length, throws ArrayIndexOutOfBoundsException.
     */
    private String getRoleTypeName(int type) {
        return this.context.getResources().getStringArray(R.array.personTypes)[(type-1)];
    }

    public class RoleViewHolder extends RecyclerView.ViewHolder{
        TextView roleName;
        CircleImageView roleImage;
        TextView roleType;
        TextView roleSchool;

        RoleViewHolder(final View view){
            super(view);
            roleName = view.findViewById(R.id.roleName);
            roleType = view.findViewById(R.id.roleType);
            roleImage = view.findViewById(R.id.roleProfileImage);
            roleSchool = view.findViewById(R.id.roleSchool);
        }
    }

    @Override
    public void onBindViewHolder(RoleViewHolder roleViewHolder, final int position) {


        final Role role = roles.get(position);
        roleViewHolder.roleName.setText(role.getName());
        if(role.getType()!=7) {

            Bitmap photo = role.getPhoto();
            // A stored avatar, when present, takes priority over the photo carried by the role.
            if (photoLoader.hasAvatar(settings.getCurrentAccount(),  role)) {
                photo=photoLoader.getAvatar( role,settings.getCurrentAccount());
            }
            // Clearing the image when there is no photo keeps a recycled row from showing an
            // earlier role's picture.
            if (photo != null)
                roleViewHolder.roleImage.setImageBitmap(photo);
            else
                roleViewHolder.roleImage.setImageDrawable(null);
            roleViewHolder.roleSchool.setText(role.getSchool());

        }else{
            roleViewHolder.roleImage.setImageResource(R.drawable.ic_account_icon);
            Drawable drawable = roleViewHolder.roleImage.getDrawable();
            // mutate keeps the tint on this row's drawable instead of the state shared with other
            // loads of the same icon. In dark mode, no filter is set and the icon keeps its own
            // colors.
            drawable = drawable.mutate();
            if(!ThemeUtils.isDarkMode(this.context)){
                drawable.setColorFilter(new PorterDuffColorFilter(this.context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN));

            }
            roleViewHolder.roleImage.setImageDrawable(drawable);
            // The school is cleared so that a recycled row does not keep another role's text.
            roleViewHolder.roleSchool.setText("");

        }

        roleViewHolder.roleType.setText(getRoleTypeName(role.getType()));
        roleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position and role are the ones captured when this row was bound.
                listener.onRoleClick(position,role);
            }
        });


    }

    @NonNull
    @Override
    public RoleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.wilma_role, viewGroup, false);
        return new RoleViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    public interface RoleListener {
        void onRoleListRefreshed();
        void onRoleClick(int position, Role role);
        void onRoleDetailsRequested();
        void onRoleEdited(int position, Role role, String user, String encodedName);
        void onRoleSelectionCleared();

    }
}
