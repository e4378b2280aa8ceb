/*
 * Onboarding slide that lists the roles a child account can still be created for. onViewCreated
 * filters the account's roles, gives them to RoleAdapter2 with a listener whose callbacks do
 * nothing, and shows an empty view when no roles remain. The host reads the selection and the
 * count back through the adapter. The background colour methods pick black or white text that
 * contrasts with the current colour.
 */
package app.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ColorUtils;
import app.model2.ChildAccount;
import app.model2.Role;
import app.wilma.adapters.RoleAdapter;
import app.wilma.adapters.RoleAdapter2;
import account.AccountRepository;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import java.util.ArrayList;
import java.util.List;

public class RoleSelectSlide extends Fragment implements ISlideBackgroundColorHolder {
    /**
     * These are the existing child accounts. A role whose primus id matches one of their slug ids
     * is left out of the list.
     */
    private final List<ChildAccount> childAccounts;
    private RoleAdapter2 roleAdapter;

    public RoleSelectSlide(List<ChildAccount> childAccounts) {
        this.childAccounts = childAccounts;
    }

    /**
     * With an empty list, no role is excluded for already having a child account.
     */
    public RoleSelectSlide() {
        this(new ArrayList<>());
    }

    /**
     * Weights red, green and blue by 299, 587 and 114, sums them and divides by 1000 in integer
     * arithmetic. A result of 120 or more gets black text. White gives 255, so black text; pure
     * blue gives 29, so white text.
     */
    private int getContrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 120 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ColorUtils.resolveAttrColor(requireContext(), R.attr.colorPrimaryDark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.lorvavo.alrara.R.layout.fragment_select_role_slide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rolesView = view.findViewById(com.lorvavo.alrara.R.id.rolesView);
        AccountRepository accountRepository = AccountRepository.getInstance(getContext());

        List<Role> roles = new ArrayList<>();
        for (Role r : accountRepository.getRoles()) {
            // Skips the role whose form key equals getCurrentUserValue(3), then skips any role
            // that already has a child account. A null form key would throw here.
            if (!r.getFormKey().equals(accountRepository.getCurrentUserValue(3))) {
                boolean exists = false;
                for (ChildAccount childAccount : childAccounts) {
                    if (childAccount.getChildSlugId() == r.getPrimusId()) {
                        exists = true;
                    }
                }
                if (!exists) {
                    roles.add(r);
                }
            }
        }
        // The listener methods are empty; the selection is read back later through
        // getSelectedRole.
        roleAdapter = new RoleAdapter2(getContext(), roles, new RoleAdapter.RoleListener() {
            @Override
            public void onRoleListRefreshed() {

            }

            @Override
            public void onRoleSelectionCleared() {

            }

            @Override
            public void onRoleDetailsRequested() {

            }

            @Override
            public void onRoleClick(int position, Role role) {

            }

            @Override
            public void onRoleEdited(int id, Role role, String key, String value) {

            }
        });
        rolesView.setAdapter(roleAdapter);
        rolesView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (roles.isEmpty()) {
            rolesView.setVisibility(View.GONE);
            view.findViewById(com.lorvavo.alrara.R.id.emptyView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored until the view exists. After that the root takes the colour and three texts take
     * getContrastColor of it.
     */
    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        new StringBuilder().append("Color: ").append(Integer.toHexString(backgroundColor));

        if (getView() != null) {
            getView().findViewById(com.lorvavo.alrara.R.id.root).setBackgroundColor(backgroundColor);
            TextView selectRoleTextView = getView().findViewById(com.lorvavo.alrara.R.id.selectRoleText);
            TextView selectRoleDescView = getView().findViewById(com.lorvavo.alrara.R.id.selectRoleDesc);
            TextView textColorView = getView().findViewById(com.lorvavo.alrara.R.id.textColor);
            selectRoleTextView.setTextColor(getContrastColor(backgroundColor));
            selectRoleDescView.setTextColor(getContrastColor(backgroundColor));
            textColorView.setTextColor(getContrastColor(backgroundColor));
        }

    }

    /**
     * Both accessors delegate to the adapter made in onViewCreated, so they throw
     * NullPointerException if called before the view is created.
     */
    public Role getSelectedRole() {
        return roleAdapter.getSelectedRole();
    }

    public int getRoleCount() {
        return roleAdapter.getItemCount();
    }
}
