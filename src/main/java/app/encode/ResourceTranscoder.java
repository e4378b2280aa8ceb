package app.encode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.Options;

/**
 * Converts a held resource of type Z into a held resource of type R for one load.
 */
public interface ResourceTranscoder<Z, R> extends com.bumptech.glide.load.resource.transcode.ResourceTranscoder<Z, R> {
  /**
   * @param toTranscode The resource to transcode.
   * @param options The options of the current load.
   * @return The resource wrapping the result of transcoding the given resource, or null if the
   *     given resource can't be transcoded.
   */
  Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
