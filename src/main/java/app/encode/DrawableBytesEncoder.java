/*
 * Encodes a drawable resource to bytes, choosing an encoder by the drawable's runtime type. Bitmap
 * drawables go to the injected bitmap encoder and GIF drawables to the injected GIF encoder. Any
 * other drawable type yields null rather than an exception, as the interface allows for resources
 * that can't be transcoded.
 */
package app.encode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * An {@link ResourceTranscoder} that encodes {@link
 * BitmapDrawable}s and {@link GifDrawable}s to bytes.
 */
public final class DrawableBytesEncoder implements ResourceTranscoder<Drawable, byte[]> {
  /**
   * Given to the bitmap resource built for bitmap drawables, which returns its bitmap to this pool
   * when that resource is recycled.
   */
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifEncoder;

  public DrawableBytesEncoder(
      BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapEncoder,
      ResourceTranscoder<GifDrawable, byte[]> gifEncoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapEncoder = bitmapEncoder;
    this.gifEncoder = gifEncoder;
  }

  @Nullable
  @Override
  public Resource<byte[]> transcode(
      @NonNull Resource<Drawable> toEncode, @NonNull Options options) {
      Drawable drawable = toEncode.get();
      if (drawable instanceof BitmapDrawable) {
          BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
          Bitmap bitmap = bitmapDrawable.getBitmap();
          // The bitmap encoder takes a Resource<Bitmap>, so the drawable's bitmap is wrapped again
          // instead of passing the drawable resource itself.
          Resource<Bitmap> rebounded = BitmapResource.obtain(bitmap, bitmapPool);
          return bitmapEncoder.transcode(rebounded, options);
      } else if (drawable instanceof GifDrawable) {
          // Reuses the same resource object under the GIF type; this is valid only because the
          // instanceof check above passed.
          Resource<GifDrawable> cast =  castToGif(toEncode);
          return gifEncoder.transcode(cast, options);
      } else {
          // We can only handle bitmap and gif animation
          return null;
      }
  }

  // Only called after get() was checked to return a GifDrawable.
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> castToGif(Resource<Drawable> toCast) {
    return (Resource<GifDrawable>) (Resource) toCast;
  }
}
