/*
 * Lists ServerInfo entries as cards showing each server's name and URL, and hands a tapped entry
 * to the OnServerClickListener together with its position.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.ServerInfo;
import com.lorvavo.alrara.R;

import java.util.List;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    private Context context;
    private OnServerClickListener listener;
    private List<ServerInfo> servers;

    public ServerAdapter(Context context, List<ServerInfo> servers, OnServerClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.servers = servers;
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, final int position) {
        ServerInfo wilmaServer = servers.get(position);
        holder.serverName.setText(wilmaServer.getName());
        holder.serverUrl.setText(wilmaServer.getUrl());
        // The whole item view is the tap target; the listener captures the position and server of
        // this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onServerClick(position, wilmaServer);
            }
        });
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.servercard, parent, false);
        return new ServerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public interface OnServerClickListener {
        /**
         * Called once per tap with the position and ServerInfo of the tapped card.
         */
        void onServerClick(int position, ServerInfo model);
    }

    public class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView serverName;
        TextView serverUrl;

        ServerViewHolder(View view) {
            super(view);
            serverName = view.findViewById(R.id.serverName);
            serverUrl = view.findViewById(R.id.serverUrl);
        }
    }
}
