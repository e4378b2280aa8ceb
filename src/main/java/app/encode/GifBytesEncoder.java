package app.encode;

import java.nio.ByteBuffer;

import app.data.ByteArrayResource;
import app.gif.GifDrawable;
import app.holder2.TypedHolder;
import app.options.LoadOptions;
import app.util.ByteBufferUtil;

/** An {@link ResourceTranscoder} that writes {@link GifDrawable}s to bytes. */
public class GifBytesEncoder implements ResourceTranscoder<GifDrawable, byte[]> {


  @Override
  public TypedHolder<byte[]> transcode(
          TypedHolder<GifDrawable> toEncode, LoadOptions options) {
    GifDrawable drawable = toEncode.get();
    // The bytes are copied from the drawable's buffer rather than re-encoded, so the output is
    // whatever that buffer holds.
    ByteBuffer buffer = drawable.getBuffer();
    return new ByteArrayResource(ByteBufferUtil.toBytes(buffer));
  }
}
