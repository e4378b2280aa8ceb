/*
 * Turns a decoded bitmap resource into a drawable resource, using the Resources given at
 * construction. The constructor rejects null Resources at once instead of failing later during a
 * load.
 */
package app.encode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
      // Wraps the bitmap without drawing it; the BitmapDrawable is only built when the returned
      // resource is read.
      return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
