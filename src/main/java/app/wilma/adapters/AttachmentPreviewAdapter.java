/*
 * Shows a row of attachment thumbnails from a list of FileInfo items, loading each image from its
 * download URL with Picasso and reporting taps to an OnAttachmentClickListener. Binding a row
 * shows its progress bar and starts loadPreview. Once the scaled thumbnail arrives, the bar is
 * hidden and the same URL is loaded again into a Target so the holder keeps a Bitmap. A tap hands
 * the row position, its item and that Bitmap to the listener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.model2.FileInfo;

import java.util.List;

public class AttachmentPreviewAdapter extends RecyclerView.Adapter<AttachmentPreviewAdapter.PreviewViewHolder> {
    private final Context context;
    private final OnAttachmentClickListener listener;
    private final List<FileInfo> items;

    public class PreviewViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        /**
         * Set only after the second load finishes. It stays null before then, and on a fresh
         * holder whose load fails. The click listener passes it on as it is.
         */
        Bitmap bitmap;


        PreviewViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            progressBar = itemView.findViewById(R.id.imageLoadBar);
        }
    }

    public interface OnAttachmentClickListener {
        void onAttachmentClick(int pos, FileInfo item, Bitmap bitmap);
    }

    public AttachmentPreviewAdapter(Context context, List<FileInfo> items, OnAttachmentClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.homework_attachment_preview, parent, false);
        return new AttachmentPreviewAdapter.PreviewViewHolder(view);
    }

    /**
     * The first request is scaled to the ImageView with fit and centerCrop for display. The second
     * request starts only on success and asks for no resize, so the stored Bitmap is the decoded
     * image rather than the cropped view.
     */
    private void loadPreview(FileInfo item, PreviewViewHolder holder) {
        Picasso.get().load(item.getDownloadUrl())
                .fit()
                .centerCrop()
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                        Picasso.get().load(item.getDownloadUrl()).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                holder.bitmap = bitmap;
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the bar is still hidden and no second load is made, so
                        // nothing new is stored in holder.bitmap.
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder holder, final int position) {
        final FileInfo item = items.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.bitmap when the tap happens, not at bind time, so a tap after the
                // second load has completed sends the loaded Bitmap.
                listener.onAttachmentClick(position, item, holder.bitmap);

            }
        });
        // Shown again before each load because a recycled holder may have had it hidden by an
        // earlier callback.
        holder.progressBar.setVisibility(View.VISIBLE);
        loadPreview(item, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
