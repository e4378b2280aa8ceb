/*
 * Produces a GIF's bytes by copying the drawable's underlying buffer into a new array, so the
 * output is the GIF data rather than rendered frames. The input resource is not recycled here.
 */
package app.encode;

import java.nio.ByteBuffer;

import app.data.ByteArrayResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.util.ByteBufferUtil;

/** An {@link ResourceTranscoder} that writes {@link GifDrawable}s to bytes. */
public class GifBytesEncoder implements ResourceTranscoder<GifDrawable, byte[]> {


  @Override
  public Resource<byte[]> transcode(
          Resource<GifDrawable> toEncode, Options options) {
    GifDrawable drawable = toEncode.get();
    ByteBuffer buffer = drawable.getBuffer();
    return new ByteArrayResource(ByteBufferUtil.toBytes(buffer));
  }
}
