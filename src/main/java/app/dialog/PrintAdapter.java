/*
 * Passes an existing file at filePath to the Android print framework unchanged. onLayout reports a
 * single document whose page count is unknown. onWrite copies the file's bytes to the destination
 * descriptor in 16 KB chunks, checking for cancellation before each chunk. No rendering or
 * conversion is done here.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintAdapter extends PrintDocumentAdapter {
    Context context;
    String filePath;

    public PrintAdapter(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    /**
     * The boolean passed to onLayoutFinished says whether the layout changed. It is true only when
     * the new attributes differ from the old ones.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("alrara-printable");
        PrintDocumentInfo info = builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();

        // Content layout reflow is complete
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File f = new File(filePath);
            input = new FileInputStream(f);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[16384];
            int bytesRead;
            // The loop ends when read returns -1 at end of file. Once cancellation is seen, no
            // more bytes are written.
            while ((bytesRead = input.read(buf)) >= 0) {
                if (cancellationSignal.isCanceled()) {
                    break;
                } else {
                    output.write(buf, 0, bytesRead);
                }
            }
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // Reports all pages, whatever range was requested, because the whole file was
                // copied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is reported through onWriteFailed with the
            // exception message. Both streams are still closed in the finally block.
            callback.onWriteFailed(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
