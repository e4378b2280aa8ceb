/*
 * Downloads a URL into the app's files folder and builds an ACTION_SEND chooser for it, handed to
 * a ShareListener. Store is set up with setters and then share() does the work. If the folder
 * cannot be made or the download fails, the listener gets false and a chooser with the MIME type
 * but no file attached.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.chat.FileSaver;

import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler;

import java.io.File;

import share.ShareListener;

/**
 * Shares a file from the web with another app: share() downloads url into the app's attachment
 * folder, then hands the listener a share-sheet intent for it, passed through the app's
 * attachment FileProvider with read access granted. Set the MIME type and the URL first.
 */
public class Store {
    /**
     * The folder of downloaded attachments (AttachmentViewHolder.attachmentDirName), which the
     * attachment provider serves.
     */
    private static final String FOLDER = "attachments";

    /**
     * Gives the files folder, the package name for the provider authority and the intent handler.
     */
    private final Context context;
    /**
     * Sets the type on the send intent and picks the file extension.
     */
    private String mimeType;
    /**
     * Downloaded, and its hashCode names the target file.
     */
    private String url;

    public Store(Context context) {
        this.context = context;
    }

    public Store setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Store setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The download runs in the background; the listener is called on the main thread. The same
     * URL always lands in the same file, which a later share overwrites.
     */
    public void share(ShareListener listener) {
        File folder = new File(context.getFilesDir(), FOLDER);
        // mkdirs runs only when the folder is missing; if it fails, the listener gets false right
        // away and nothing is downloaded.
        if (!folder.exists() && !folder.mkdirs()) {
            listener.onComplete(false, new ContextIntentHandler(context, shareIntent(null)));
            return;
        }
        // MimeTypeMap maps the type to an extension, for example "application/pdf" to "pdf"; an
        // unknown type gives a file name with no extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File target = new File(folder, "alrara-share-" + Integer.toHexString(url.hashCode()) + (extension != null ? "." + extension : ""));
        FileSaver.downloadFile(url, target, new FileSaver.DownloadCallback() {
            @Override
            public void onDownloaded(File file) {
                // The authority is the package name plus ".attachmentprovider", and it must match
                // the provider that serves this folder.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".attachmentprovider", file);
                listener.onComplete(true, new ContextIntentHandler(context, shareIntent(uri)));
            }

            @Override
            public void onError(Exception e) {
                // A partly written file is removed, so a failed download leaves no file behind.
                target.delete();
                listener.onComplete(false, new ContextIntentHandler(context, shareIntent(null)));
            }
        });
    }

    private Intent shareIntent(Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        if (stream != null) {
            send.putExtra(Intent.EXTRA_STREAM, stream);
            // Read permission travels with the intent, so the receiving app can open the content
            // URI without its own access.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A chooser with no title.
        return Intent.createChooser(send, null);
    }
}
