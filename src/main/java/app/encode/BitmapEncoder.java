/*
 * Compresses a bitmap resource into an in-memory byte array, using JPEG at quality 100 unless
 * another format and quality are given.
 */
package app.encode;

import android.graphics.Bitmap;

import app.data.ByteArrayResource;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder implements ResourceTranscoder<Bitmap, byte[]> {

  private final Bitmap.CompressFormat format;
  private final int quality;

  public BitmapEncoder() {
    this(Bitmap.CompressFormat.JPEG, 100);
  }

  public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
    this.format = format;
    this.quality = quality;
  }

  @Override public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
    ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
    Bitmap bitmap = toTranscode.get();
    bitmap.compress(format, quality, outputStream);
    // The source resource is recycled once its pixels are in the stream, so the caller must not
    // use it after transcoding.
    toTranscode.recycle();
    return new ByteArrayResource(outputStream.toByteArray());
  }
}
