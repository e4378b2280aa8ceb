/*
 * Lists saved school accounts as rows showing a name, an avatar, a school and a server host, and
 * marks the currently selected account. For each row, onBindViewHolder reads stored values for the
 * account from AccountRepository, builds a Role from them, and prefers an avatar from
 * AvatarRepository over the stored photo. Tapping a row refreshes the list and reports the Role,
 * the account's user and its encoded name to a RoleAdapter.RoleListener. setSelected changes which
 * row gets the selected icon.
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

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import account.AccountRepository;
import account2.SchoolAccount;
import app.chat.ThemeUtils;
import app.model2.LoginResponse;
import app.model2.Role;
import avatar.AvatarRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.RoleViewHolder> {

    private final Context context;
    private final RoleAdapter.RoleListener listener;
    private final List<SchoolAccount> people;
    private final AvatarRepository avatarCache;
    private final AccountRepository store;
    private SchoolAccount selected;

    public class RoleViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, typeView;
        CircleImageView avatarView;
        TextView schoolView;

        RoleViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.roleName);
            typeView = (TextView) itemView.findViewById(R.id.roleType);
            avatarView = (CircleImageView) itemView.findViewById(R.id.roleProfileImage);
            schoolView = (TextView) itemView.findViewById(R.id.roleSchool);
        }
    }

    public PersonAdapter(Context context, SchoolAccount account, List<SchoolAccount> people, RoleAdapter.RoleListener listener) {
        this.context   = context;
        this.listener  = listener;
        this.people = people;
        this.avatarCache = new AvatarRepository(context);
        this.store = AccountRepository.getInstance(context);
        this.selected = account;
    }


    private String getRoleName(int role) {
        // role is 1-based: a role of 1 reads the first entry of the personTypes array.
        return context.getResources().getStringArray(R.array.personTypes)[role-1];
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_role, parent, false);
        return new RoleViewHolder(view);
    }

    public String extractHost(String urlString) throws URISyntaxException {
        URI uri = new URI(urlString);
        String host = uri.getHost();
        // Remove "www." prefix if present
        if (host != null && host.startsWith("www.")) {
            return host.substring(4);
        } else {
            return host;
        }
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
       final SchoolAccount account = people.get(position);
       // Values are read by numeric key and used as the host, username, photo, school, type and
       // id. The type and id values must hold decimal integer text, or parseInt throws
       // NumberFormatException.
       final String host = store.getUserValue(account, 3);
       final String username = store.getUserValue(account, 0);
       final Bitmap profileImage = LoginResponse.decodePhoto(store.getUserValue(account, 7));
       final String school = store.getUserValue(account, 8);
       final int type = Integer.parseInt(store.getUserValue(account, 1));
       final int id = Integer.parseInt(store.getUserValue(account, 2));
       final boolean isMySchool = false;
       final Role role = new Role("", username, type, id, host, profileImage, isMySchool, school);
       holder.nameView.setText(role.getName());
       // Rows whose type is 7 get a generic icon and no school line. Other rows show the cached
       // avatar if there is one, else the decoded stored photo, else nothing.
       if (role.getType() != 7) {
           Bitmap image = role.getPhoto();
           if (avatarCache.hasAvatar(account)) {
               image = avatarCache.getAvatar(account);
           }
           if (image != null)
               holder.avatarView.setImageBitmap(image);
           else
               holder.avatarView.setImageDrawable(null);
           holder.schoolView.setText(role.getSchool());
           holder.schoolView.setVisibility(View.VISIBLE);
       } else {
           holder.avatarView.setImageResource(R.drawable.ic_account_icon);
           // mutate gives this view its own drawable state, so the color filter does not carry
           // over to other uses of the same resource.
           Drawable personDrawable = holder.avatarView.getDrawable().mutate();
           // The icon is tinted black only in light mode; in dark mode it keeps its own colors.
           if (!ThemeUtils.isDarkMode(context)) {
               personDrawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN));
           }
           holder.avatarView.setImageDrawable(personDrawable);

           holder.schoolView.setVisibility(View.GONE);
       }
       // This check runs after the avatar is set, so the selected account's row always ends up
       // with the selected icon. Equality compares the raw account names.
       if (selected.equals(account)) {
           holder.avatarView.setImageResource(R.drawable.ic_account_selected);
           Drawable personDrawable = holder.avatarView.getDrawable().mutate();
           if (!ThemeUtils.isDarkMode(context)) {
               personDrawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN));
           }
           holder.avatarView.setImageDrawable(personDrawable);
       }

       try {
           // The second line shows the server host. If the URL cannot be parsed, it falls back to
           // the role name for the type.
           final String url = extractHost(store.getProfileFor(account).getWilmaServerUrl());
           holder.typeView.setText(url);
       } catch (URISyntaxException e) {
          holder.typeView.setText(getRoleName(type));
          e.printStackTrace();
       }

       holder.itemView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Rebinds all rows before notifying the listener. The listener gets the user part
               // and the host:user name with the user passed through normalizeDomain.
               notifyDataSetChanged();
               listener.onRoleEdited(position, role, account.user, account.getEncodedName());
           }
       });
    }

    public void setSelected(SchoolAccount selected) {
        // Redrawing every row moves the selected icon to the new account.
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return people.size();
    }
}
