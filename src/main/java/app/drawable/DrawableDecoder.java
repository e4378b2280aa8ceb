/*
 * Glide decoder that accepts every Drawable and returns it unchanged, wrapped as a resource;
 * width, height and options are ignored, and a null source yields a null resource.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.Options;

public class DrawableDecoder  implements ResourceDecoder<Drawable, Drawable> {

  @Override
  public boolean handles(Drawable source, Options options) {
    return true;
  }

  @Override
  public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
    return SimpleDrawableResource.wrap(source);
  }
}
