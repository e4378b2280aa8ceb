/*
 * Binds one homework attachment row, which has a name, a type icon, a remove/retry button and a
 * progress bar. bindAttachment has two paths. A row with a server entry shows a button that
 * depends on the entry's status. A local file-only item starts a background JPEG re-encode, and
 * its result feeds CompressedFileHandler and the upload chain behind it. That chain reports back
 * through animateProgress, setProgressMax, showError and a fresh bindAttachment once the server
 * returns the entry. The type icon comes from the MIME type resolved through a FileProvider URI,
 * with the entry's own MIME type as the fallback.
 */
package app.wilma.adapters;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ThemeUtils;
import app.download.DownloadItem;
import app.model2.ChildProfile;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import norvotia.ErrorResult;
import norvotia.ResponseErrorMapper;

import com.lorvavo.alrara.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AttachmentViewHolder3 extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final ImageView typeIcon;
    /**
     * removeButton and progressBar are package-visible because the upload callbacks in this
     * package show, hide and rewire them directly.
     */
    final ImageView removeButton;
    final ProgressBar progressBar;

    AttachmentViewHolder3(View v) {
        super(v);
        nameView = v.findViewById(R.id.attachmentName);
        typeIcon = v.findViewById(R.id.attachmentTypeIcon);
        removeButton = v.findViewById(R.id.removeAttachment);
        progressBar = v.findViewById(R.id.progress);
    }

    /**
     * A content: URI is looked up through the ContentResolver. Any other URI is typed by its
     * lowercased extension, so a name ending ".JPG" maps like ".jpg". bindAttachment only passes
     * FileProvider URIs, which use the content scheme, so there the resolver path is taken. Either
     * path may return null.
     */
    private String resolveMimeType(Uri uri, Context c) {
        String type;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            type = c.getApplicationContext().getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return type;
    }

    /**
     * Animates from the bar's current value to i*100 over 500 ms on a decelerating curve. The
     * factor of 100 matches setProgressMax: percent 40 on a max of 100 becomes 4000 of 10000,
     * which gives the animation finer steps than whole percents.
     */
    final void animateProgress(ProgressBar bar, int i) {
        ObjectAnimator animation = ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), i * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    final void setProgressMax(ProgressBar bar, int i) {
        bar.setMax(i * 100);
    }

    /**
     * Puts the row into its error state: a red icon, a multi-line name showing the message
     * ResponseErrorMapper derives from the map, and an inactive item. The button becomes a refresh
     * that calls bindAttachment again with the same item, which restarts the upload while the item
     * is still file-only.
     */
    final void showError(int position, DownloadItem item, HomeworkAttachmentAdapter.Listener listener, HashMap<String, String> exception) {
        typeIcon.setImageResource(R.drawable.ic_error_red);
        removeButton.setVisibility(View.GONE);
        nameView.setSingleLine(false);
        removeButton.setVisibility(View.VISIBLE);
        removeButton.setImageResource(R.drawable.ic_refresh);
        ErrorResult result = ResponseErrorMapper.parseResponseWithFlag(itemView.getContext(), false, exception);
        item.setActive(false);
        nameView.setText(result.getMessage());
        removeButton.setOnClickListener(v -> bindAttachment(position, item, listener));
    }

    public void bindAttachment(int position, DownloadItem item, HomeworkAttachmentAdapter.Listener listener) {
        // Every bind starts inactive; only the file-only branch marks the item active while it
        // compresses and uploads.
        item.setActive(false);
        removeButton.setImageResource(R.drawable.ic_close_action);
        Context providerContext;
        // A server entry is checked before the file-only flag, so the rebind after a successful
        // upload takes this branch.
        if (item.getEntry() != null) {
            nameView.setText(item.getEntry().getFilename());
            removeButton.setOnClickListener(v -> listener.onSave(position, item));
            itemView.setOnClickListener(v -> listener.onDelete(position, item));
            // Status "error" hides the button, "default" shows the close button and "downloaded"
            // swaps in a done icon; any other status leaves the button as set above.
            if (item.getEntry().getStatus().equals("error")) {
                typeIcon.setImageResource(R.drawable.ic_error_red);
                removeButton.setVisibility(View.GONE);
                nameView.setSingleLine(false);
            } else if (item.getEntry().getStatus().equals("default")) {
                removeButton.setVisibility(View.VISIBLE);
            } else if (item.getEntry().getStatus().equals("downloaded")) {
                removeButton.setImageResource(R.drawable.ic_done_black);
            }
        } else if (item.isFileOnly()) {
            nameView.setText(item.getFile().getName());
            WilmaClient2 client = WilmaClient2.getInstance(itemView.getContext());
            ChildProfile childProfile = AccountRepository.getInstance(itemView.getContext()).getMergedCurrentProfile();
            // Starts empty; CompressedFileHandler adds the compressed JPEG and SigningCallback
            // passes the list to uploadFiles.
            List<File> files = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            removeButton.setVisibility(View.GONE);
            item.setActive(true);

            ImageCompressTask imageCompressTask = new ImageCompressTask(
                    itemView.getContext(),
                    new CompressedFileHandler(
                            this,
                            listener,
                            position,
                            item,
                            files,
                            client,
                            childProfile
                    )
            );

            // The re-encode runs off the main thread; onPostExecute then hands the JPEG or null to
            // CompressedFileHandler.onCompressed on the main thread.
            imageCompressTask.execute(item.getFile());
        }
        // The file's FileProvider URI uses the package name plus ".attachmentprovider"; if the
        // file is missing or its type resolves to null, the entry's MIME type is used instead.
        String mimetype = "";
        if (item.getFile() != null) {
            File file = item.getFile();
            if (file.exists()) {
                Context viewContext = itemView.getContext();
                providerContext = itemView.getContext();
                Context c = itemView.getContext();
                Uri filePath = FileProvider.getUriForFile(viewContext, providerContext.getApplicationContext().getPackageName() + ".attachmentprovider", file);
                if (resolveMimeType(filePath, c) != null) {
                    mimetype = resolveMimeType(filePath, c);
                } else {
                    mimetype = item.getEntry().getMimetype();
                }
            } else {
                mimetype = item.getEntry().getMimetype();
            }
        } else {
            mimetype = item.getEntry().getMimetype();
        }

        // The checks use contains and run in order, so the first match wins: "image/svg+xml" gets
        // the image icon before the XML check is reached, and a type matching none leaves typeIcon
        // as it already was.
        if (mimetype != null) {
            if (mimetype.contains("application/vnd.android.package-archive")) {
                typeIcon.setImageResource(R.drawable.ic_android_apk);
            } else if (mimetype.contains("video")) {
                typeIcon.setImageResource(R.drawable.ic_video);
            } else if (mimetype.contains("image")) {
                typeIcon.setImageResource(R.drawable.ic_image);
            } else if (mimetype.contains("audio")) {
                typeIcon.setImageResource(R.drawable.ic_music);
            } else if (mimetype.contains("text/css") || mimetype.contains("text/html") || mimetype.contains("text/javascript") || mimetype.contains("application/json") || mimetype.contains("application/ld+json") || mimetype.contains("application/xml") || mimetype.contains("text/xml")) {
                typeIcon.setImageResource(R.drawable.ic_code);
            } else if (mimetype.contains("text/calendar")) {
                typeIcon.setImageResource(R.drawable.ic_calendar);
            } else if (mimetype.contains("application/vnd.apple")) {
                typeIcon.setImageResource(R.drawable.ic_apple_logo);
            } else if (mimetype.contains("application/vnd.oasis.opendocument.presentation")) {
                typeIcon.setImageResource(R.drawable.openoffice_presentation);
            } else if (mimetype.contains("application/vnd.oasis.opendocument.spreadsheet")) {
                typeIcon.setImageResource(R.drawable.openoffice_calc);
            } else if (mimetype.contains("application/vnd.oasis.opendocument.text")) {
                typeIcon.setImageResource(R.drawable.openoffice_writer);
            } else if (mimetype.contains("font")) {
                typeIcon.setImageResource(R.drawable.ic_font);
            } else if (mimetype.contains("text/plain")) {
                typeIcon.setImageResource(R.drawable.ic_text);
            }
        }

        // Tinting comes last so it applies to whichever icons the branches above set.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            ThemeUtils.tintImageWhite(typeIcon);
            ThemeUtils.tintImageWhite(removeButton);
        }
    }

    /**
     * Re-encodes the picked file as JPEG into cache/image_cache under a random name. It returns
     * null when the file cannot be opened or decoded as an image.
     */
    private class ImageCompressTask extends AsyncTask<File, String, File> {
        private final Context context;
        private final CompressCallback callback;

        public ImageCompressTask(Context c, CompressCallback cb) {
            context = c;
            callback = cb;
        }

        /**
         * Decodes the file to a Bitmap, then re-encodes it as JPEG at falling quality until the
         * output is under the size limit.
         */
        @Override
        protected File doInBackground(File... files) {
            try {
                InputStream is = context.getContentResolver().openInputStream(Uri.fromFile(files[0]));
                Bitmap bt = BitmapFactory.decodeStream(is);
                if (bt == null) {
                    return null;
                }
                // Starting at the limit and at quality 105 makes the loop run at least once, with
                // the first pass at quality 100. For example, 1400000 bytes at 100 and then 900000
                // at 95 stops with the 95 encoding. At most 20 passes run, and the last is at
                // quality 5.
                int size =  1024000;
                int quality = 105;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                while (size >= 1024000 && quality > 5) {
                    try {
                        stream.flush();
                        // Resetting keeps only the latest encoding in the stream, and writeTo
                        // later saves that one.
                        stream.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    quality -= 5;
                    bt.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    byte[] bytes = stream.toByteArray();
                    size = bytes.length;
                }
                // The random UUID name keeps repeated picks from overwriting each other in
                // cache/image_cache.
                File parent = new File(context.getCacheDir(), "image_cache");
                File outputFile = new File(parent, UUID.randomUUID().toString() + ".jpeg");
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                try (FileOutputStream fOut = new FileOutputStream(outputFile)) {
                    stream.writeTo(fOut);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return outputFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            callback.onCompressed(file);
        }
    }


    /**
     * Receives the compressed file, or null when compression could not open or decode the source.
     */
    interface CompressCallback {
        void onCompressed(File compressed);
    }
}
