/*
 * Lists ChildAccount entries, one row each, showing the full name, the username and the profile
 * bitmap, and forwards taps to a ChildAccountListener. A row tap reports the position, the account
 * and the row's CircleImageView through onChildSelected. When actions are not hidden, the row's
 * toolbar is made visible and its delete button reports onChildDelete. The two-argument
 * constructor behaves the same as passing actionsHidden as false.
 */
package app.wilma.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import app.model2.ChildAccount;

public class ChildAccountAdapter extends RecyclerView.Adapter<ChildAccountAdapter.ChildAccountViewHolder> {
    private final List<ChildAccount> children;
    private final ChildAccountListener listener;
    /**
     * When true, onBindViewHolder leaves the toolbar and the delete button untouched, so their
     * visibility and click handling come from the layout alone.
     */
    private final boolean actionsHidden;

    public ChildAccountAdapter(List<ChildAccount> children, ChildAccountListener listener) {
        this.listener = listener;
        this.children = children;
        this.actionsHidden = false;
    }

    public ChildAccountAdapter(List<ChildAccount> children, ChildAccountListener listener, boolean actionsHidden) {
        this.children = children;
        this.listener = listener;
        this.actionsHidden = actionsHidden;
    }

    private void onDeleteClicked(int position, ChildAccount accountItem, View view) {
        this.listener.onChildDelete(position, accountItem);
    }

    private void onItemClicked(int position, ChildAccount accountItem, ChildAccountViewHolder holder, View view) {
        // Hands over the holder's image view itself, so the listener receives the exact view shown
        // in this row.
        this.listener.onChildSelected(position, accountItem, holder.profileImage);
    }


    @Override
    public void onBindViewHolder(ChildAccountViewHolder holder, int position) {
        ChildAccount accountItem = children.get(position);
        // Name and surname are joined with a single space; Java string concatenation prints a null
        // part as "null".
        holder.nameText.setText(accountItem.getChildName() + " " + accountItem.getChildSurname());

        if (!this.actionsHidden) {
            holder.toolbar.setVisibility(View.VISIBLE);
            // The lambda captures position as it was at bind time; the value is not refreshed if
            // items move without a rebind.
            holder.deleteButton.setOnClickListener(view -> onDeleteClicked(position, accountItem, view));
        }

        holder.typeText.setText(accountItem.getChildUsername());

        holder.profileImage.setImageBitmap(accountItem.getImageBitmap());

        // Uses the same bind-time position as the delete handler and passes the holder so
        // onItemClicked can reach its profile image.
        holder.itemView.setOnClickListener(view -> onItemClicked(position, accountItem, holder, view));
    }

    @Override
    public ChildAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_childaccount, parent, false);
        return new ChildAccountViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.children.size();
    }


    /**
     * Looks up the row's views once per inflated layout, so binds avoid repeated searches; every
     * id must exist in wilma_childaccount.
     */
    public class ChildAccountViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView typeText;
        View deleteButton;
        View toolbar;
        CircleImageView profileImage;

        ChildAccountViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.roleName);
            typeText = (TextView) itemView.findViewById(R.id.roleType);
            profileImage = itemView.findViewById(R.id.roleProfileImage);

            deleteButton = itemView.findViewById(R.id.deleteChildAccount);
            toolbar = itemView.findViewById(R.id.toolbar);
        }
    }


    /**
     * Both callbacks receive the position captured when the row was last bound, not necessarily
     * its current adapter position.
     */
    public interface ChildAccountListener {
        /**
         * @param position Item position
         * @param account  Account item
         * @param view     Profile image View
         */
        void onChildSelected(int position, ChildAccount account, CircleImageView view);

        /**
         * @param position          Item position
         * @param childAccountItem Account item
         */
        void onChildDelete(int position, ChildAccount childAccountItem);
    }

}
