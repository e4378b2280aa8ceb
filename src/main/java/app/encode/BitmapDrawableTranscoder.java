package app.encode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.holder2.TypedHolder;
import app.options.LoadOptions;
import app.util.Preconditions;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(Resources resources) {
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public TypedHolder<BitmapDrawable> transcode(TypedHolder<Bitmap> toTranscode, LoadOptions options) {
      // Glide's LazyBitmapDrawableResource builds the BitmapDrawable only when it is requested,
      // and returns null for a null holder.
      return LazyBitmapDrawableResource.obtain(resources, toTranscode);
  }
}
