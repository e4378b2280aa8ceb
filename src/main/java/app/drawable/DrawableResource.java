package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.gif.GifFrames;
import app.holder2.Preparable;
import app.holder2.TypedHolder;
import util.Checks;

/**
 * Holds one drawable. If the drawable has a constant state, get() builds a new instance on every
 * call.
 */
public abstract class DrawableResource<T extends Drawable> implements TypedHolder<T>, Preparable {
  protected final T drawable;

  public DrawableResource(T drawable) {
    this.drawable = Checks.requireNonNull(drawable);
  }

  /**
   * Only bitmap-backed drawables are prepared. Any other type is left alone.
   */
  @Override
  public void prepareToDraw() {
    Bitmap bitmap;

    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else if (drawable instanceof GifFrames) {
      bitmap = ((GifFrames) drawable).getBitmap();
    } else {
      return;
    }
    bitmap.prepareToDraw();
  }

  @Override
  public final T get(){
    Drawable.ConstantState constantState = drawable.getConstantState();
    // A drawable with no constant state cannot be copied, so the same instance is returned each
    // time.
    if (constantState == null) {
      return drawable;
    }

    return  (T) constantState.newDrawable();
  }

}
