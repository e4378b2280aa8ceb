/*
 * Lists recipient names given as plain strings. Each row shows the name beside a fixed account
 * icon, which is tinted white in dark mode.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.util.List;

import account.AccountRepository;
import app.chat.ThemeUtils;

public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder> {
    private final List<String> recipients;
    private final Context context;
    private final AccountRepository accountManager;

    public RecipientAdapter(Context context, List<String> recipients) {
        this.context = context;
        this.recipients = recipients;
        accountManager = AccountRepository.getInstance(context);
    }

    @Override
    public void onBindViewHolder(RecipientViewHolder holder, int position) {
        String recipients = this.recipients.get(position);

        // The string is shown as it is, with no lookup or formatting.
        holder.nameText.setText(recipients);
        // The icon is set on every bind, so a recycled row starts from the untinted drawable
        // before any dark-mode tint is applied.
        holder.iconView.setImageResource(R.drawable.ic_account_box_black_24dp);
        if (ThemeUtils.isDarkMode(this.context))
            ThemeUtils.tintImageWhite(holder.iconView);
    }


    @Override
    public RecipientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipientlist_item, parent, false);
        return new RecipientViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.recipients.size();
    }

    /**
     * Uses the signer-info view ids, so the recipientlist_item layout must define signerinfo_name
     * and signerinfo_icon.
     */
    public class RecipientViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView iconView;

        RecipientViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.signerinfo_name);
            iconView = itemView.findViewById(R.id.signerinfo_icon);
        }
    }
}
