/*
 * Shows a list of FileInfo attachments in a RecyclerView using two row layouts. Files whose MIME
 * type contains "image" get the image row and its holder; every other file, including one with no
 * MIME type, gets the plain attachment row. getItemViewType picks the type and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then hands the file, its position, the shared
 * listener and the enabled flag to that holder.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.FileInfo;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {
    public static String apkMimeType = "application/vnd.android.package-archive";
    private final List<FileInfo> attachments;
    private final Context context;
    private final AttachmentListener listener;
    /**
     * Passed unchanged to every holder bind; nothing in this class changes it after construction.
     */
    private boolean enabled;


    public AttachmentAdapter(Context context, List<FileInfo> attachments, AttachmentListener listener, boolean enabled) {
        this.context = context;
        this.listener = listener;
        this.attachments = attachments;
        this.enabled = enabled;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileInfo attachment = this.attachments.get(position);
        // The casts below rely on the holder having been created by onCreateViewHolder for the
        // same view type, so 13 must stay paired with AttachmentViewHolder2 and 12 with
        // AttachmentViewHolder.
        switch (holder.getItemViewType()) {
            case 13:
                ((AttachmentViewHolder2) holder).bind(position, attachment, this.listener, this.enabled);
                break;
            case 12:
                ((AttachmentViewHolder) holder).bind(position, attachment, this.listener, this.enabled);
                break;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 13) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment, parent, false);
            return new AttachmentViewHolder2(itemView);
        } else if (viewType == 12) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_image, parent, false);
            // Only the image holder receives the adapter's Context.
            return new AttachmentViewHolder(itemView, this.context);
        }
        // Not reached for types from getItemViewType, which only returns 12 or 13.
        return null;
    }


    @Override
    public int getItemCount() {
        return this.attachments.size();
    }

    /**
     * @param position Return type of item at position for the purposes of view recycling.
     * @return Item ViewType
     * <ul>
     *  <li>12 - Image</li>
     *  <li>13 - Attachment</li>
     * </ul>
     */
    @Override
    public int getItemViewType(int position) {
        FileInfo file = this.attachments.get(position);
        // The check is a substring match, so "image/png" yields 12, while "application/pdf" or a
        // null MIME type yields 13.
        if (file.getMimetype() != null) {
            if (!file.getMimetype().contains("image")) {
                return 13;
            }
            return 12;
        }
        return 13;
    }

    /**
     * Supplied through the constructor and passed to each holder on bind; the download callback
     * carries a target path and the view callback does not.
     */
    public interface AttachmentListener {
        void onAttachmentDownload(int position, FileInfo file, String targetPath);

        void onAttachmentView(int position, FileInfo file);
    }
}
