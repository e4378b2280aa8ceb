/*
 * Lists devices found through the Wroup service for migration, showing the device name, the
 * device's own name field and platform details taken from each device's TXT record map. A tap
 * shows that row's progress bar and reports the device to the listener. The tap also sets one busy
 * flag shared by all rows, which blocks further taps until setBusy(false).
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.migration.TxtRecordKeys;
import com.abemart.wroup.common.WroupServiceDevice;
import com.lorvavo.alrara.R;

import java.util.List;

public class MigrationDeviceAdapter extends RecyclerView.Adapter<MigrationDeviceAdapter.DeviceViewHolder> {
    private Context context;
    /**
     * Shared by every row: once true, all rows ignore taps, and only setBusy clears it.
     */
    private boolean busy = false;
    private OnDeviceClickListener listener;
    private List<WroupServiceDevice> items;

    public MigrationDeviceAdapter(Context context, List<WroupServiceDevice> items, OnDeviceClickListener onDeviceClickListener) {
        this.context = context;
        this.listener = onDeviceClickListener;
        this.items = items;
    }

    public boolean isBusy() {
        return busy;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        WroupServiceDevice item = items.get(position);

        // Values are looked up by key in the TXT record map; a missing key gives null here.
        holder.deviceNameText.setText(item.getTxtRecordMap().get(TxtRecordKeys.DEVICE_NAME));
        holder.appVersionText.setText(item.getDeviceName());
        // Missing entries are formatted as the word null. For example, platform Android, version
        // 2.1 and build 45 give "Android v2.1(45)".
        holder.androidVersionText.setText(String.format("%s v%s(%s)", item.getTxtRecordMap().get(TxtRecordKeys.PLATFORM), item.getTxtRecordMap().get(TxtRecordKeys.VERSION), item.getTxtRecordMap().get(TxtRecordKeys.BUILD)));

        // The listener is replaced on each bind so it captures this row's item and position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one device can be picked at a time
                if (busy) {
                    return;
                }

                // Busy is set before calling the listener, so a second tap on any row cannot start
                // another pick while this one is handled.
                busy = true;
                holder.progressBar.setVisibility(View.VISIBLE);
                listener.onDeviceClicked(position, item);
            }
        });

        // The bar is hidden only when idle, so a rebind during a pick does not hide the tapped
        // row's spinner.
        if(!busy) {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View rootView = in.inflate(R.layout.migration_device, parent, false);
        return new DeviceViewHolder(rootView);
    }

    /**
     * Passing false re-enables taps. Rows are not rebound here, so a visible progress bar stays
     * until its row's next bind.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceNameText, appVersionText, androidVersionText;
        ProgressBar progressBar;
        ImageView deviceIcon;

        DeviceViewHolder(View root) {
            super(root);
            deviceNameText = root.findViewById(R.id.deviceName);
            appVersionText = root.findViewById(R.id.deviceAppVersion);
            androidVersionText = root.findViewById(R.id.deviceAndroidVersion);
            deviceIcon = root.findViewById(R.id.deviceIcon);
            progressBar = root.findViewById(R.id.progress);
        }
    }

    /**
     * Called once per accepted tap, with the row position and the device bound to it.
     */
    public interface OnDeviceClickListener {
        void onDeviceClicked(int position, WroupServiceDevice device);
    }
}
