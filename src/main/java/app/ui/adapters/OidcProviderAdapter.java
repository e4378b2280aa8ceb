/*
 * Shows one button per OIDC provider, labelled with the provider's name. Tapping a button passes
 * that provider to the listener given at construction. Both the list and the listener are final
 * fields and are set once.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import oidc.OidcProvider;

import java.util.List;

public class OidcProviderAdapter extends RecyclerView.Adapter<OidcProviderAdapter.ProviderViewHolder> {
    private final List<OidcProvider> items;
    private final OnProviderSelectedListener listener;

    public OidcProviderAdapter(List<OidcProvider> items, OnProviderSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    private void onProviderClicked(OidcProvider item, View v) {
        listener.onProviderSelected(item);
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        OidcProvider item = items.get(position);
        holder.providerButton.setText(item.getName());
        // A new lambda on each bind captures this row's provider, so a reused button always
        // reports the item it currently shows.
        holder.providerButton.setOnClickListener(view -> onProviderClicked(item, view));
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View rootView = in.inflate(R.layout.oidc_provider, parent, false);
        return new ProviderViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the provider button once per inflated row.
     */
    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        Button providerButton;

        ProviderViewHolder(View root) {
            super(root);
            providerButton = root.findViewById(R.id.provider);
        }
    }

    /**
     * Receives the provider whose button was tapped.
     */
    public interface OnProviderSelectedListener {
        void onProviderSelected(OidcProvider provider);
    }
}
