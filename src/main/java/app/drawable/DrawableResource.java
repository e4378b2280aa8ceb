/*
 * Base Glide resource that holds a non-null drawable, prepares its bitmap for drawing during
 * initialization, and hands out drawables through get.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {
  protected final T drawable;

  public DrawableResource(T drawable) {
    this.drawable = Preconditions.checkNotNull(drawable);
  }

  @Override
  public void initialize() {
    Bitmap bitmap;

    // Only bitmap and GIF drawables have a bitmap to prepare; for a GIF the first frame is used,
    // and any other drawable type is skipped.
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else if (drawable instanceof GifDrawable) {
      bitmap = ((GifDrawable) drawable).getFirstFrame();
    } else {
      return;
    }
    bitmap.prepareToDraw();
  }

  @Override
  public final T get(){
    // Without a ConstantState the same instance is returned. Otherwise each call gets a new
    // drawable, so bounds or alpha set by one user do not change another's copy.
    Drawable.ConstantState constantState = drawable.getConstantState();
    if (constantState == null) {
      return drawable;
    }

    return  (T) constantState.newDrawable();
  }

}
