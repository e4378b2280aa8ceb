/*
 * Takes the JPEG re-encode result and either starts the upload or reports failure. Its fields hold
 * the state that every later link reads back through its parent reference: holder, listener,
 * position, item, file list, client and profile.
 */
package app.wilma.adapters;

import android.view.View;

import com.lorvavo.alrara.R;

import app.download.DownloadItem;
import app.model2.ChildProfile;
import app.wilma.WilmaClient2;

import java.io.File;
import java.util.HashMap;
import java.util.List;

class CompressedFileHandler implements AttachmentViewHolder3.CompressCallback {
    final AttachmentViewHolder3 holder;
        final HomeworkAttachmentAdapter.Listener listener;
        final int position;
        final DownloadItem item;
        final List files;
        final WilmaClient2 client;
        final ChildProfile profile;

    CompressedFileHandler(AttachmentViewHolder3 holder, HomeworkAttachmentAdapter.Listener listener, int position, DownloadItem item, List files, WilmaClient2 client, ChildProfile profile) {
        this.holder = holder;
        this.listener = listener;
        this.position = position;
        this.item = item;
        this.files = files;
        this.client = client;
        this.profile = profile;
    }

    @Override
    public void onCompressed(File compressed) {
        // On success the JPEG joins the list that SigningCallback later uploads, and
        // requestUploadKey begins the key, time and signing steps. On null the bar is hidden and
        // onOpen receives the compression_failed text under "Exception".
        if (compressed != null) {
            files.add(compressed);
            client.requestUploadKey(new UploadListener(this));
        } else {
            holder.progressBar.setVisibility(View.GONE);
            HashMap<String, String> exception = new HashMap<>();
            exception.put("Exception", holder.itemView.getContext().getString(R.string.compression_failed));
            listener.onOpen(position, item, exception);
        }
    }
}
