/*
 * Onboarding slide that shows one role for the user to confirm: its picture, its name and a
 * derived address. The address is the first word of the name in lowercase, then @, then the
 * current account's school. bindRoleView fills the views from the role given at construction once
 * the view exists, and bindRole refills the same views for another role. The background colour
 * methods keep the title texts readable.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model2.Role;
import app.wilma.adapters.HomeworkAdapter;
import account.AccountRepository;
import avatar.AvatarRepository;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import de.hdodenhof.circleimageview.CircleImageView;

public class RoleCheckSlide extends Fragment implements ISlideBackgroundColorHolder {
    /**
     * This is null when the slide is built with the no-argument constructor, and bindRoleView then
     * leaves the views as inflated.
     */
    private final Role role;
    private AvatarRepository avatarRepository;
    private AccountRepository accountRepository;

    public RoleCheckSlide(Role role) {
        this.role = role;
    }

    public RoleCheckSlide() {
        this(null);
    }

    @Override
    public int getDefaultBackgroundColor() {
        return this.getContext().getResources().getColor(R.color.materialcolorpicker__lightgrey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_data_slide, container, false);
    }

    /**
     * The repositories must be set before bindRoleView, which reads them for the avatar lookup.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarRepository = new AvatarRepository(getContext());
        accountRepository = AccountRepository.getInstance(getContext());
        bindRoleView(view);
    }

    /**
     * The picture comes first from a stored avatar for the current account and role, then from the
     * role's own photo, and otherwise stays as the layout's default image. For the name "Jane Doe"
     * the second line reads jane@ followed by the school. A name starting with a space gives just
     * @ and the school.
     */
    public void bindRoleView(View view) {
        CircleImageView photoView = view.findViewById(R.id.roleProfileImage);
        TextView nameTextView = view.findViewById(R.id.roleName);
        TextView roleTextView = view.findViewById(R.id.roleType);
        if (role != null) {
            if (avatarRepository.hasAvatar(accountRepository.getCurrentAccount(), role)) {
                photoView.setImageBitmap(avatarRepository.getAvatar(role, accountRepository.getCurrentAccount()));
            } else if (role.getPhoto() != null) {
                photoView.setImageBitmap(role.getPhoto());
            }
            nameTextView.setText(role.getName());
            roleTextView.setText((role.getName().split(" ")[0].toLowerCase() + "@" + AccountRepository.getInstance(getContext()).getCurrentAccount().school));
        }
    }

    /**
     * Recolours only when the view exists; both title texts take HomeworkAdapter.textColorFor of
     * the new background.
     */
    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        new StringBuilder().append("Color: ").append(Integer.toHexString(backgroundColor));

        if (getView() != null) {
            getView().findViewById(R.id.root).setBackgroundColor(backgroundColor);
            TextView selectRoleTextView = getView().findViewById(R.id.selectRoleText);
            TextView selectRoleDescView = getView().findViewById(R.id.selectRoleDesc);
            selectRoleTextView.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            selectRoleDescView.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
        }

    }

    /**
     * Does the same binding as bindRoleView for a role chosen later. It must run after
     * onViewCreated because it uses getView() and avatarRepository, and a null role leaves the
     * views unchanged.
     */
    public void bindRole(Role selectedRole) {
        CircleImageView photoView = getView().findViewById(R.id.roleProfileImage);
        TextView nameTextView = getView().findViewById(R.id.roleName);
        TextView roleTextView = getView().findViewById(R.id.roleType);
        if (selectedRole != null) {
            if (avatarRepository.hasAvatar(accountRepository.getCurrentAccount(), selectedRole)) {
                photoView.setImageBitmap(avatarRepository.getAvatar(selectedRole, accountRepository.getCurrentAccount()));
            } else if (selectedRole.getPhoto() != null) {
                photoView.setImageBitmap(selectedRole.getPhoto());
            }
            nameTextView.setText(selectedRole.getName());
            roleTextView.setText((selectedRole.getName().split(" ")[0].toLowerCase() + "@" + AccountRepository.getInstance(getContext()).getCurrentAccount().school));
        }

    }

}
