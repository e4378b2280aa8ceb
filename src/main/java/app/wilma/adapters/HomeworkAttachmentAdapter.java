/*
 * Lists DownloadItem entries, each bound through AttachmentViewHolder3 with the adapter's
 * Listener. The Listener's callbacks cover opening an item with a header map, saving it and
 * deleting it.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.download.DownloadItem;

import java.util.HashMap;
import java.util.List;

public class HomeworkAttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder3> {
    private Context context;
    private Listener listener;
    private List<DownloadItem> items;

    public HomeworkAttachmentAdapter(Context context, List<DownloadItem> items, Listener listener) {
        this.context   = context;
        this.listener  = listener;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same view type, so all rows share one holder type and one
        // layout.
        return 13;
    }

    @NonNull
    @Override
    public AttachmentViewHolder3 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_homework, parent, false);
        return new AttachmentViewHolder3(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder3 holder, int position) {
        // Binding is left entirely to the holder, which gets the position, the item at that
        // position and the listener.
        holder.bindAttachment(position, items.get(position), listener);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface Listener {
        void onOpen(int position, DownloadItem item, HashMap<String, String> headers);
        void onSave(int position,  DownloadItem item);
        void onDelete(int position,  DownloadItem item);
    }

}
