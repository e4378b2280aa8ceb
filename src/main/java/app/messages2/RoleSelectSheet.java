/*
 * Lets the user pick recipients from grouped lists and returns the picks through
 * RolesChosenListener when Done is pressed. The caller must call setRoleGroups, setListener and
 * setSelectedRoles before the sheet is set up, because setupDialog cancels and returns if any of
 * them is null. Before display, each recipient whose id matches a selected one is marked selected.
 * The adapter then holds the selection, and Done reports it.
 */
package app.messages2;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ThemeUtils;
import app.messages.list.RecipientAdapter;
import app.model2.Recipient;
import app.model2.RecipientGroup;

import com.lorvavo.alrara.R;

import java.util.List;

public class RoleSelectSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements RecipientAdapter.SelectionListener {
    /**
     * The recipients in these groups are marked selected in place, so the caller's objects are
     * changed.
     */
    private List<RecipientGroup> roleGroups;
    private RolesChosenListener listener;
    private List<Recipient> selectedRoles;

    public interface RolesChosenListener {
        void onRolesSaved(List<Recipient> recipients);
    }

    public void setRoleGroups(List<RecipientGroup> roleGroups) {
        this.roleGroups = roleGroups;
    }

    public void setListener(RolesChosenListener listener) {
        this.listener = listener;
    }

    public void setSelectedRoles(List<Recipient> selectedRoles) {
        this.selectedRoles = selectedRoles;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.selectrecipient, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout detailsRoot = contentView.findViewById(R.id.bgroot);
            detailsRoot.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        Button buttonDone = contentView.findViewById(R.id.buttonDone);
        Button buttonClose = contentView.findViewById(R.id.buttonClose);

        // Each missing input cancels the dialog before any button or list is wired.
        if (listener == null) {
            dialog.cancel();
            getDialog().cancel();
            return;
        }
        if (roleGroups == null) {
            dialog.cancel();
            getDialog().cancel();
            return;
        }
        if (selectedRoles == null) {
            dialog.cancel();
            getDialog().cancel();
            return;
        }

        // Check items
        for (RecipientGroup group : roleGroups) {
            new StringBuilder().append(group.getGroupName()).append(":").append(group.getGroupType());
            for (Recipient recipient : group.getRecipients()) {
                for (Recipient selectedRole : selectedRoles) {
                    // Ids are compared with equals, so a recipient with a null id would throw
                    // here.
                    if (recipient.getId().equals(selectedRole.getId())) {
                        recipient.setSelected(true);
                        break;
                    }
                }
                if (selectedRoles.isEmpty()) {
                    recipient.setSelected(false);
                }
            }
        }

        RecyclerView rolesView = contentView.findViewById(R.id.rolesView);
        rolesView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        // The adapter gets the groups, the starting selection, this sheet as its selection
        // listener, and the list view.
        RecipientAdapter recipientAdapter = new RecipientAdapter(roleGroups, selectedRoles, this, rolesView);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's current selection is reported first, then the sheet is dismissed.
                listener.onRolesSaved(recipientAdapter.getSelectedRecipients());
                getDialog().dismiss();
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dismisses without calling the listener, so changes made before it are not
                // reported.
                getDialog().dismiss();
            }
        });

        rolesView.setAdapter(recipientAdapter);
        recipientAdapter.notifyDataSetChanged();

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();

        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.transparent)
        );
    }

    /**
     * Every selection callback is empty: the adapter tracks the selection, and it is read only
     * when Done is pressed.
     */
    @Override
    public void onGroupAdded(int newGroupIndex, RecipientGroup recipientGroup) {

    }

    @Override
    public void onRecipientSelected(int groupIndex, int recipientIndex, Recipient role) {

    }

    @Override
    public void onRecipientDeselected(int groupIndex, int recipientIndex, Recipient role) {

    }

    @Override
    public void onRecipientRefreshed(int groupIndex, int recipientIndex, Recipient recipient) {

    }

    @Override
    public void onGroupRemoved(int groupIndex, RecipientGroup group) {

    }

    @Override
    public void onRecipientReset(int groupIndex, int recipientIndex, Recipient recipient) {

    }
}
