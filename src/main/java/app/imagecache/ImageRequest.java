/*
 * Carries one avatar load through its steps and decides at the end whether the result may be
 * shown. prepare clears an earlier cancel, and markQueued empties the view while the bitmap is
 * fetched. transform and then postProcess turn the download into a circle. deliver or onFailed
 * change the view only if no cancel came in between and the view has not been collected. The view,
 * its identity, the URL, the size and the cache directory are fixed when the request is built.
 */
package app.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One image load for BitmapLoader: a picture (a message writer's avatar) fetched from url,
 * cropped to a size x size circle and shown in an ImageView. The view is held weakly, so a
 * pending load does not keep a closed screen alive. BitmapLoader caches the finished circle under
 * cacheKey() in memory and in cacheDirectory(), and a newer request for the same view replaces
 * this one (targetId()).
 */
public class ImageRequest {
    private final WeakReference<ImageView> target;
    private final int targetId;
    private final String url;
    private final int size;
    private final String cacheDirectory;
    /**
     * The flag is volatile because cancel and the checks in deliver and onFailed can run on
     * different threads; a write in cancel is seen by the next read.
     */
    private volatile boolean cancelled;

    public ImageRequest(ImageView target, String url, int size) {
        this.target = new WeakReference<>(target);
        // The identity hash is taken while the view is still strongly held. Two requests for the
        // same view instance get the same id, which lets a newer request be matched to an older
        // one.
        this.targetId = System.identityHashCode(target);
        this.url = url;
        this.size = size;
        // The directory is resolved from the view's context now, because the view may be gone by
        // the time the cache is written.
        this.cacheDirectory = new File(target.getContext().getCacheDir(), "bitmap_cache").getAbsolutePath();
    }

    public String url() {
        return url;
    }

    public int targetId() {
        return targetId;
    }

    public String cacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Hex SHA-1 of the URL and the size, so it is safe as a file name and a different size of
     * the same picture is cached apart.
     */
    public String cacheKey() {
        try {
            // Hashing "url#size" keeps sizes apart: url "x" at size 64 hashes "x#64". SHA-1 gives
            // 20 bytes, which become 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((url + "#" + size).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xFF makes the byte non-negative, so %02x prints two digits instead of a
                // sign-extended value.
                key.append(String.format("%02x", b & 0xFF));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime provides SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Called as each load starts: a request loaded again after a cancel may show its picture
     * again.
     */
    public void prepare() {
        cancelled = false;
    }

    /**
     * The picture is not in memory and comes later from disk or the network: meanwhile the view
     * is cleared, so an earlier picture does not stay on a reused row.
     */
    public void markQueued() {
        ImageView view = target.get();
        if (view != null) {
            view.setImageDrawable(null);
        }
    }

    /**
     * A cancelled request shows nothing, even if its bitmap still arrives.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Scales the downloaded bitmap so its shorter side is size and crops the middle to a square.
     */
    public Bitmap transform(Bitmap source) {
        // The scale makes the shorter side exactly size: a 400x200 source with size 100 gives a
        // scale of 0.5 and a 200x100 bitmap.
        float scale = (float) size / Math.min(source.getWidth(), source.getHeight());
        // Math.max keeps rounding from leaving a side one pixel short of size, which would push
        // the crop out of bounds.
        int width = Math.max(size, Math.round(source.getWidth() * scale));
        int height = Math.max(size, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // The crop is centred: for 200x100 the square starts at x 50, y 0.
        Bitmap square = Bitmap.createBitmap(scaled, (width - size) / 2, (height - size) / 2, size, size);
        // createScaledBitmap may return the source itself, and createBitmap may return scaled when
        // it is already size by size. Only a separate intermediate bitmap is recycled, and the
        // source is left to the caller.
        if (scaled != source && scaled != square) {
            scaled.recycle();
        }
        return square;
    }

    /**
     * Cuts the square to a circle (transparent corners).
     */
    public Bitmap postProcess(Bitmap square) {
        // ARGB_8888 carries alpha, so the corners outside the circle stay transparent.
        Bitmap circle = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle is centred at (radius, radius) with half the width as its radius; the input
        // is square, so it fills the bitmap edge to edge.
        float radius = square.getWidth() / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);
        return circle;
    }

    /**
     * Shows the bitmap, unless the request was cancelled or the view is gone. Main thread only.
     */
    public void deliver(Bitmap bitmap) {
        ImageView view = target.get();
        if (!cancelled && view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * The picture could not be loaded: the view stays empty. Main thread only.
     */
    public void onFailed() {
        ImageView view = target.get();
        if (!cancelled && view != null) {
            view.setImageDrawable(null);
        }
    }
}
