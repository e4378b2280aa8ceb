/*
 * Binds one attachment row: its file name, its click actions and an image preview taken from a
 * local file cache or, failing that, from the server. bind clears the preview when the holder is
 * given a different file id, and loads only while no drawable is set. loadAttachment looks for the
 * cached PNG under the app's files directory and otherwise calls downloadAttachment. The download
 * streams through WilmaClient2 with a percent progress callback. DownloadTask then decodes the
 * stream in the background, writes it back to the cache and shows it.
 */
package app.wilma.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorvavo.alrara.R;

import app.model2.FileInfo;
import app.wilma.WilmaClient2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {
    private final String logTag = getClass().getSimpleName();
    ImageView previewView;
    ImageView downloadButton;
    TextView fileNameView;
    ProgressBar progressBar;
    private final Context context;
    /**
     * Id of the attachment this holder last showed. It tells a rebind of the same file apart from
     * a recycled holder that is given another one.
     */
    private String boundFileId;
    /**
     * Static and shared by all holders. loadAttachment, saveDownloadedBitmap and bind build the
     * cache file name and directory from these, so they must stay in step.
     */
    public static String fileExtension = ".png";
    public static String attachmentDirName = "attachments";

    public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        private final FileInfo attachment;
        private final InputStream stream;

        public DownloadTask(Context context, FileInfo attachment, InputStream stream) {
            this.context    = context;
            this.attachment = attachment;
            this.stream = stream;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar switches from the percent mode used during the download to indeterminate
            // while the stream is decoded and saved.
            progressBar.setIndeterminate(true);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the UI thread. decodeStream returns null when the data is not a decodable
            // image; then nothing is written, and onPostExecute sets a null bitmap on the preview.
            Bitmap downloadedBitmap = BitmapFactory.decodeStream(stream);
            final File basePath = AttachmentViewHolder.this.context.getFilesDir();
            final File attachmentDirPath = new File(basePath, attachmentDirName);
            // Saves only when a bitmap was decoded and the attachments directory either already
            // exists or mkdirs has just created it.
            if (downloadedBitmap != null && ((!attachmentDirPath.exists() && attachmentDirPath.mkdirs()) || attachmentDirPath.exists())) {
                saveDownloadedBitmap(attachmentDirPath, downloadedBitmap, attachment);
            }
            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            previewView.setImageBitmap(result);
        }
    }

    AttachmentViewHolder(View itemView, Context context) {
        super(itemView);
        previewView = (ImageView) itemView.findViewById(R.id.imagePreview);
        downloadButton = (ImageView) itemView.findViewById(R.id.fileDownload);
        fileNameView = (TextView) itemView.findViewById(R.id.fileName);
        progressBar  = (ProgressBar) itemView.findViewById(R.id.progressBar4);
        this.context = context;

    }

    private void loadAttachment(File basePath, FileInfo attachment) {
        // Load attachment to previewView, if not found attempt to retrieve if from server
        File attachmentFile = new File(basePath, "alrara-attachment-" + attachment.getFileId()+ fileExtension);
        if (attachmentFile.exists()) {
            showCachedFile(attachmentFile);
        } else {
            //Attachment does not exists on cache, proceed retrieve from network
            downloadAttachment(attachment);
        }
    }

    private void showCachedFile(File file) {
        // Glide shows ic_error in place of the image when the cached file cannot be loaded.
        Glide.with(previewView).load(file).error(R.drawable.ic_error).into(previewView);
    }

    private void downloadAttachment(FileInfo attachment) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        // The max becomes 10000 rather than 100. animateProgress multiplies the percent by 100 to
        // match, so the animated bar moves in finer steps.
        setProgressMax(progressBar, 100);
        final WilmaClient2 client = WilmaClient2.getInstance(previewView.getContext());
        client.downloadFile(new WilmaClient2.DownloadCallback() {
            @Override
            public void onFailure(HashMap<String, String> headers, int statusCode) {
                progressBar.setVisibility(View.GONE);
                previewView.setImageResource(R.drawable.ic_error);
            }

            @Override
            public void onSuccess(InputStream ress, int statusCode) {
                // The stream is handed to DownloadTask so that decoding and the file write run off
                // the UI thread.
                new DownloadTask(previewView.getContext(), attachment, ress).execute();
            }
        }, attachment.getFileId(), new WilmaClient2.ProgressCallback() {
            @Override
            public void onProgress(final long bytesRead, final long totalBytes, boolean isDone) {
                ((Activity) previewView.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whole percent of bytes read. For example, 512 of 2048 bytes gives 25,
                        // which animateProgress turns into 2500 of the 10000 max. The cast above
                        // assumes the view's context is an Activity so the update can run on the
                        // UI thread.
                        final int progress = (int) (bytesRead * 100 / totalBytes);
                        animateProgress(progressBar, progress);
                    }
                });
            }
        });
    }

    private void saveDownloadedBitmap(File basePath, Bitmap bitmap, FileInfo attachment) {
        File attachmentFile = new File(basePath, "alrara-attachment-" + attachment.getFileId()+ fileExtension);
        if (attachmentFile.exists()) {
            basePath.delete();
        }
        writeBitmap(attachmentFile, bitmap);
    }

    private void animateProgress(ProgressBar progressBar, int progress) {
        // Animates from the current value to progress*100 over 500 ms, slowing down toward the
        // end.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar,"progress", progressBar.getProgress(), (progress*100));
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void setProgressMax(ProgressBar progressBar, int max) {
        progressBar.setMax(max * 100);
    }

    private void writeBitmap(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            // Try-with-resources closes the stream even when compress or the write fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void bind(final int position, final FileInfo attachment, final AttachmentAdapter.AttachmentListener listener, boolean download) {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAttachmentView(position, attachment);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAttachmentDownload(position, attachment, "image/*");
            }
        });
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAttachmentDownload(position, attachment, "image/*");
            }
        });
        fileNameView.setText(attachment.getFilename());
        // Loads only when nothing is shown yet, so a holder already showing this attachment's
        // image is not reloaded.
        String fileId = String.valueOf(attachment.getFileId());
        // A different id means the holder was recycled. Clearing the old image makes the drawable
        // check below start a load for the new file.
        if (!fileId.equals(boundFileId)) {
            previewView.setImageDrawable(null);
            boundFileId = fileId;
        }
        if (previewView.getDrawable() == null) {
            final File basePath = context.getFilesDir();
            final File attachmentDirPath = new File(basePath, attachmentDirName);
            // Loads only if the attachments directory already exists or mkdirs has just created
            // it; otherwise the preview stays empty.
            if ((!attachmentDirPath.exists() && attachmentDirPath.mkdirs()) || attachmentDirPath.exists()) {
                loadAttachment(attachmentDirPath, attachment);
            }
        }
        // When download is false, the button keeps whatever image the layout or an earlier bind
        // gave it.
        if (download) {
            downloadButton.setImageResource(R.drawable.ic_file_download);
        }

    }
}
