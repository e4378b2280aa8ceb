/*
 * Shows one attachment row: the file name, an action button that depends on the status, and an
 * icon picked from a MIME type. bind sets the text, click handlers and status visuals. It then
 * takes a type from a same-named file in the public Downloads folder or from the FileInfo, and
 * draws the icon at once. It also starts a MimeTypeTask that asks the server for the download
 * URL's content type and redraws the icon when a type comes back. The holder keeps that pending
 * task and cancels it on the next bind, so a recycled row is not repainted with an earlier
 * attachment's result.
 */
package app.wilma.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.FileInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class AttachmentViewHolder2 extends RecyclerView.ViewHolder {
    private final TextView attachmentName;
    /**
     * Type chosen in the latest bind; the server callback overwrites it only in the branch where a
     * local file exists.
     */
    private String mimeType;
    private final ImageView attachmentTypeIcon;
    private final ImageView removeAttachment;
    /**
     * Set from the status in bind; while true, applyIcon does nothing, so the red error icon is
     * not replaced, not even by a late server result.
     */
    private boolean showsError;
    /**
     * Lookup started by the latest bind, kept so the next bind can cancel it; null until the first
     * lookup.
     */
    private AsyncTask<String, String, String> mimeTask;

    AttachmentViewHolder2(View itemView) {
        super(itemView);
        attachmentName = itemView.findViewById(R.id.attachmentName);
        attachmentTypeIcon = itemView.findViewById(R.id.attachmentTypeIcon);
        removeAttachment = itemView.findViewById(R.id.removeAttachment);
    }

    /**
     * Every caller here passes a FileProvider content URI, so the ContentResolver branch is the
     * one taken; other schemes fall back to MimeTypeMap on the lowercased extension. Either path
     * yields null for an unknown type, and callers fall back on that.
     */
    private String getMimeType(Uri uri, Context context) {
        String mimeType = "";
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Computes the type passed to onAttachmentDownload at click time. It uses the local file's
     * type when the file exists and its provider reports one, else the FileInfo type, else null.
     */
    private String resolveType(File downloadedFile, FileInfo fileInfo) {
        String type = null;
        if (downloadedFile.exists()) {

            // The authority must match the app's attachment provider; getUriForFile throws
            // IllegalArgumentException when the file lies outside that provider's configured
            // paths.
            Uri fileUri = FileProvider.getUriForFile(itemView.getContext(), itemView.getContext().getApplicationContext().getPackageName() + ".attachmentprovider", downloadedFile);
            if (getMimeType(fileUri, itemView.getContext()) != null) {
                type = getMimeType(fileUri, itemView.getContext());
            } else {
                if (fileInfo.getMimetype() != null) {
                    type = fileInfo.getMimetype();
                }
            }

        } else {
            if (fileInfo.getMimetype() != null) {
                type = fileInfo.getMimetype();
            }
        }

        return type;
    }

    /**
     * Tests the type in a fixed order and the first match wins. For example,
     * application/vnd.ms-excel.sheet.macroEnabled.12 contains both application/vnd.ms- and
     * macroEnabled, so it gets the code icon before the Excel test is reached. Tests use contains,
     * so a type carrying parameters such as a charset still matches. When no test matches, the
     * icon keeps what it showed before; a null type or an error row leaves it untouched.
     */
    private void applyIcon(String mimeType, final String fileName) {
        try {
            if (mimeType != null && !showsError) {
                new StringBuilder().append("MIMETYPE: ").append(mimeType);
                // File names with these two endings get the app logo whatever their type.
                if(fileName.endsWith(".wplus") || fileName.endsWith(".alrara")) {
                    attachmentTypeIcon.setImageResource(R.drawable.ic_wilmapluslogo);
                }else {
                    if (mimeType.contains("application/vnd.android.package-archive")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_android_apk);
                    }else if(mimeType.contains("application/zip")) {
                        // APK files are ZIP archives, so a zip type with an .apk name still gets
                        // the APK icon.
                        if(fileName.endsWith(".apk")) {
                            attachmentTypeIcon.setImageResource(R.drawable.ic_android_apk);
                        }else {
                            attachmentTypeIcon.setImageResource(R.drawable.ic_zip);
                        }
                    }
                    else if (mimeType.contains("video")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_video);
                    } else if (mimeType.contains("image")) {
                        // Checked after video, so any type containing image, such as
                        // image/svg+xml, lands here before the XML test below.
                        attachmentTypeIcon.setImageResource(R.drawable.ic_image);
                    } else if (mimeType.contains("audio")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_music);
                    } else if (mimeType.contains("text/css")
                            || mimeType.contains("text/html")
                            || mimeType.contains("text/javascript")
                            || mimeType.contains("application/json")
                            || mimeType.contains("application/ld+json")
                            || mimeType.contains("application/xml")
                            || mimeType.contains("text/xml")
                            || (mimeType.contains("application/vnd.ms-") && mimeType.contains("macroEnabled"))
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_code);
                    } else if (mimeType.contains("text/calendar")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_calendar);
                    } else if (mimeType.contains("application/vnd.apple")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_apple_logo);
                    } else if (mimeType.contains("application/vnd.oasis.opendocument.presentation")) {
                        attachmentTypeIcon.setImageResource(R.drawable.openoffice_presentation);
                    } else if (mimeType.contains("application/vnd.oasis.opendocument.spreadsheet")) {
                        attachmentTypeIcon.setImageResource(R.drawable.openoffice_calc);
                    } else if (mimeType.contains("application/vnd.oasis.opendocument.text")) {
                        attachmentTypeIcon.setImageResource(R.drawable.openoffice_writer);
                    } else if (mimeType.contains("font")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_font);
                    } else if (mimeType.contains("text/plain")) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_text);
                    } else if (mimeType.contains("application/msword")
                            || mimeType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                            || mimeType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.template")
                            || fileName.endsWith(".doc")
                            || fileName.endsWith(".docx")
                    ) {
                        // Reached through the type or through a .doc or .docx name; endsWith is
                        // case-sensitive, so a name ending in .DOCX matches only if its type does.
                        attachmentTypeIcon.setImageResource(R.drawable.ic_file_word);
                    } else if (
                            mimeType.contains("application/vnd.ms-excel")
                                    || mimeType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                    || mimeType.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.template")
                                    || fileName.endsWith(".xls")
                                    || fileName.endsWith(".xlsx")
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_file_excel);
                    } else if (
                            mimeType.contains("application/vnd.ms-powerpoint")
                                    || mimeType.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                                    || mimeType.contains("application/vnd.openxmlformats-officedocument.presentationml.template")
                                    || mimeType.contains("application/vnd.openxmlformats-officedocument.presentationml.slideshow")
                                    || fileName.endsWith(".ppt")
                                    || fileName.endsWith(".pot")
                                    || fileName.endsWith(".pptx")
                                    || fileName.endsWith(".potx")
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_file_powerpoint);
                    } else if (
                            mimeType.contains("application/vnd.oasis.opendocument.database")
                                    || mimeType.contains("application/vnd.ms-access")
                                    || mimeType.contains("application/sql")
                                    || mimeType.endsWith(".mdb")
                                    || mimeType.endsWith(".db")
                                    || mimeType.endsWith(".sql")
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_database);
                    } else if (
                            mimeType.contains("application/x-archive")
                                    || mimeType.contains("application/x-cpio")
                                    || mimeType.contains("application/x-shar")
                                    || mimeType.contains("application/x-sbx")
                                    || mimeType.contains("application/x-tar")
                                    || mimeType.contains("application/x-bzip2")
                                    || mimeType.contains("application/gzip")
                                    || mimeType.contains("application/x-gzip")
                                    || mimeType.contains("application/x-lzip")
                                    || mimeType.contains("application/x-lzma")
                                    || mimeType.contains("application/x-lzop")
                                    || mimeType.contains("application/x-snappy-framed")
                                    || mimeType.contains("application/x-xz")
                                    || mimeType.contains("application/x-compress")
                                    || mimeType.contains("application/zstd")
                                    || mimeType.contains("application/x-7z")
                                    || mimeType.contains("application/x-ace-compressed")
                                    || mimeType.contains("application/x-astrotite-afa")
                                    || mimeType.contains("application/x-alz-compressed")
                                    || mimeType.contains("application/vnd.ms-cab-compressed")
                                    || mimeType.contains("application/x-cfs-compressed")
                                    || mimeType.contains("application/x-dar")
                                    || mimeType.contains("pplication/x-dgc-compressed")
                                    || mimeType.contains("application/x-rar-compressed")
                                    || mimeType.contains("application/x-gtar")

                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_zip);
                    } else if (
                            mimeType.contains("application/java-archive") || mimeType.contains("application/java") || fileName.endsWith(".jar") || fileName.endsWith(".java")
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_java_jar);
                    } else if (
                            mimeType.contains("application/x-ms-wim")
                                    || mimeType.contains("application/x-iso9660-image")
                                    || mimeType.contains("application/x-apple-diskimage")
                                    || mimeType.endsWith(".iso")
                                    || mimeType.endsWith(".img")
                                    || mimeType.endsWith(".dmg")
                    ) {
                        attachmentTypeIcon.setImageResource(R.drawable.ic_disk_image);
                    }
                }
            }
        } catch (Exception exp) {
            // Any runtime failure, such as a null file name reaching endsWith, is printed and
            // leaves the icon as it was.
            exp.printStackTrace();
        }

    }

    /**
     * Must run on the main thread, since it touches views and starts an AsyncTask. The click
     * handlers capture position and fileInfo as given here; the trailing button reports
     * onAttachmentView and the whole row reports onAttachmentDownload.
     */
    public void bind(final int position, final FileInfo fileInfo, final AttachmentAdapter.AttachmentListener listener, boolean showDownloadIcon) {
        attachmentName.setText(fileInfo.getFilename());

        removeAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAttachmentView(position, fileInfo);
            }
        });

        // Applied before the status checks, so a downloaded status below replaces this icon with
        // the done mark.
        if (showDownloadIcon) {
            removeAttachment.setImageResource(R.drawable.ic_file_download);
        }
        // Computed before any applyIcon call in this bind, including the late server callback, so
        // an error row keeps its error icon.
        showsError = fileInfo.getStatus().equals("error");
        if (fileInfo.getStatus().equals("error")) {
            attachmentTypeIcon.setImageResource(R.drawable.ic_error_red);
            removeAttachment.setVisibility(View.GONE);
            attachmentName.setSingleLine(false);
        } else if (fileInfo.getStatus().equals("default")) {
            // Restores the button that an earlier error binding may have hidden on this recycled
            // holder.
            removeAttachment.setVisibility(View.VISIBLE);
        } else if (fileInfo.getStatus().equals("downloaded")) {
            removeAttachment.setImageResource(R.drawable.ic_done_black);
        }

        // The attachment counts as downloaded when a file with its exact name sits directly in the
        // public Downloads folder.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File downloadedFile = new File(downloadsFolder + "/" + fileInfo.getFilename());

        // A cancelled AsyncTask never reaches onPostExecute, so the previous binding's result
        // cannot repaint this row.
        if (mimeTask != null) {
            mimeTask.cancel(true);
        }
        mimeType = null;
        if (downloadedFile.exists()) {
            Uri fileUri = FileProvider.getUriForFile(itemView.getContext(), itemView.getContext().getApplicationContext().getPackageName() + ".attachmentprovider", downloadedFile);
            // Local file whose type the provider knows: no server lookup is started.
            if (getMimeType(fileUri, itemView.getContext()) != null) {
                mimeType = getMimeType(fileUri, itemView.getContext());
            } else {
                // The provider knows no type, so the FileInfo type is shown now and the server
                // answer later replaces both the field and the icon.
                mimeTask = new MimeTypeTask(new ContentTypeCallback() {
                    @Override
                    public void onResult(String mimeType) {
                        AttachmentViewHolder2.this.mimeType = mimeType;
                        applyIcon(mimeType, fileInfo.getFilename());
                    }
                }).execute(fileInfo.getDownloadUrl());
                mimeType = fileInfo.getMimetype();
            }

        } else {
            // No local file: the FileInfo type is shown first; the server answer only redraws the
            // icon and leaves the field as set here.
            mimeType = fileInfo.getMimetype();
            mimeTask = new MimeTypeTask(new ContentTypeCallback() {
                @Override
                public void onResult(String mimeType) {
                    applyIcon(mimeType, fileInfo.getFilename());
                }
            }).execute(fileInfo.getDownloadUrl());
        }

        // Draws from whatever type is known now; a null type leaves the icon unchanged until a
        // server result arrives.
        applyIcon(mimeType, fileInfo.getFilename());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolving the type at click time takes into account a file downloaded after
                // binding.
                listener.onAttachmentDownload(position, fileInfo, resolveType(downloadedFile, fileInfo));
            }
        });
    }

    // Looks up the content type reported by the server for the attachment URL
    private class MimeTypeTask extends AsyncTask<String, String, String> {
        /**
         * Receives the type on the main thread, and only for non-null results.
         */
        private final ContentTypeCallback callback;

        public MimeTypeTask(ContentTypeCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                return connection.getContentType();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(String mimeType) {
            super.onPostExecute(mimeType);

            // A failed or empty lookup keeps the icon drawn from the local or FileInfo type.
            if (mimeType != null) {
                callback.onResult(mimeType);
            }
        }
    }

    /**
     * Implemented inline in bind to hand the server's type back to the holder.
     */
    public interface ContentTypeCallback {
        void onResult(String mimeType);
    }
}
