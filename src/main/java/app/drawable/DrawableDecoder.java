package app.drawable;

import android.graphics.drawable.Drawable;

import app.holder2.TypedHolder;
import load.ImageDecoder;
import load.LoadOptions;

public class DrawableDecoder  implements ImageDecoder<Drawable, Drawable> {

  /**
   * Accepts every drawable. Width and height are ignored and the source is wrapped unchanged.
   */
  @Override
  public boolean handles(Drawable source, LoadOptions options) {
    return true;
  }

  @Override
  public TypedHolder<Drawable> decode(Drawable source, int width, int height, LoadOptions options) {
    return SimpleDrawableResource.wrap(source);
  }
}
