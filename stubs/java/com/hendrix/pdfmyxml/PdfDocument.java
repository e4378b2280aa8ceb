// Stand-in for PdfMyXml's PdfDocument (Android-PdfMyXml, not on Maven Central): renders each page's
// layout into a bitmap and writes them as JPEG images, one per A4 page, into <save dir>/<name>.pdf,
// showing a progress dialog meanwhile; the callback hears of the file or the error on the main thread.
package com.hendrix.pdfmyxml;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.hendrix.pdfmyxml.viewRenderer.AbstractViewRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    private final Context context;
    private final List<AbstractViewRenderer> pages = new ArrayList<>();
    private int renderWidth = 2115;
    private int renderHeight = 1500;
    private A4_MODE orientation = A4_MODE.PORTRAIT;
    private int progressTitle;
    private int progressMessage;
    private String fileName = "pdf";
    private File saveDirectory;
    private boolean inflateOnMainThread = true;
    private Callback listener;

    public PdfDocument(Context context) {
        this.context = context;
    }

    public void addPage(AbstractViewRenderer page) {
        pages.add(page);
    }

    public void setRenderWidth(int renderWidth) {
        this.renderWidth = renderWidth;
    }

    public void setRenderHeight(int renderHeight) {
        this.renderHeight = renderHeight;
    }

    public void setOrientation(A4_MODE orientation) {
        this.orientation = orientation;
    }

    public void setProgressTitle(int resId) {
        progressTitle = resId;
    }

    public void setProgressMessage(int resId) {
        progressMessage = resId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSaveDirectory(File saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    /** Pages are inflated on the main thread here either way; the flag is kept. */
    public void setInflateOnMainThread(boolean inflateOnMainThread) {
        this.inflateOnMainThread = inflateOnMainThread;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void createPdf(Context ctx) {
        ProgressDialog progress = null;
        if (ctx instanceof Activity && (progressTitle != 0 || progressMessage != 0)) {
            progress = new ProgressDialog(ctx);
            if (progressTitle != 0) progress.setTitle(progressTitle);
            if (progressMessage != 0) progress.setMessage(ctx.getString(progressMessage));
            progress.setCancelable(false);
            progress.show();
        }
        Handler main = new Handler(Looper.getMainLooper());
        ProgressDialog shown = progress;
        // Rendering and writing run synchronously on the calling thread, and only the callback is
        // posted to the main thread, while the library does this work in a background task.
        try {
            List<byte[]> images = new ArrayList<>();
            for (AbstractViewRenderer page : pages) {
                Bitmap bitmap = page.render(renderWidth, renderHeight);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                images.add(jpeg.toByteArray());
            }
            File dir = saveDirectory != null ? saveDirectory : context.getFilesDir();
            File file = new File(dir, fileName + ".pdf");
            try (OutputStream out = new FileOutputStream(file)) {
                writePdf(out, images);
            }
            main.post(() -> {
                if (shown != null) shown.dismiss();
                if (listener != null) listener.onComplete(file);
            });
        } catch (IOException | RuntimeException e) {
            main.post(() -> {
                if (shown != null) shown.dismiss();
                if (listener != null) listener.onError(e);
            });
        }
    }

    // One page per image: catalog 1, pages 2, then page, content and image objects per page.
    private void writePdf(OutputStream os, List<byte[]> images) throws IOException {
        boolean portrait = orientation == A4_MODE.PORTRAIT;
        int pageW = portrait ? 595 : 842, pageH = portrait ? 842 : 595;
        float scale = Math.min((float) pageW / renderWidth, (float) pageH / renderHeight);
        int drawW = Math.round(renderWidth * scale), drawH = Math.round(renderHeight * scale);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < images.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + images.size() + " >>\nendobj\n");
        for (int i = 0; i < images.size(); i++) {
            int page = 3 + i * 3, content = page + 1, image = page + 2;
            String draw = "q " + drawW + " 0 0 " + drawH + " " + (pageW - drawW) / 2 + " " + (pageH - drawH) / 2 + " cm /Im0 Do Q\n";
            offsets.add(out.size());
            write(out, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageW + " " + pageH + "] /Resources << /XObject << /Im0 "
                    + image + " 0 R >> >> /Contents " + content + " 0 R >>\nendobj\n");
            offsets.add(out.size());
            write(out, content + " 0 obj\n<< /Length " + draw.length() + " >>\nstream\n" + draw + "endstream\nendobj\n");
            offsets.add(out.size());
            write(out, image + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + renderWidth + " /Height " + renderHeight
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + images.get(i).length + " >>\nstream\n");
            out.write(images.get(i));
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(out, String.format("%010d 00000 n \n", offset));
        write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.writeTo(os);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    public enum A4_MODE {
        PORTRAIT, LANDSCAPE
    }

    /** Told of the written file, or of what went wrong. */
    public interface Callback {
        void onComplete(File file);

        void onError(Exception e);
    }
}
