/*
 * Concrete drawable resource produced by DrawableDecoder; wrap turns a null drawable into a null
 * resource instead of failing the non-null check.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {

  private SimpleDrawableResource(Drawable drawable) {
    super(drawable);
  }

  static Resource<Drawable> wrap(Drawable drawable) {
    return drawable != null ? new SimpleDrawableResource(drawable) : null;
  }

  @Override
  public int getSize() {
    // Estimates four bytes per pixel of intrinsic size, so 10 by 20 gives 800. A drawable without
    // an intrinsic size reports -1, which can make the product negative, so the result is clamped
    // to at least 1.
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }

  @Override
  public Class<Drawable> getResourceClass() {
    return (Class<Drawable>) drawable.getClass();
  }

  @Override
  public void recycle() {
  }

}
