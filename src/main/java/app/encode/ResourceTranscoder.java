package app.encode;

import app.holder2.TypedHolder;
import app.options.LoadOptions;

/**
 * Converts a held resource of type Z into a held resource of type R for one load.
 */
public interface ResourceTranscoder<Z, R> {
  /**
   * @param toTranscode The resource to transcode.
   * @param options The options of the current load.
   * @return The resource wrapping the result of transcoding the given resource, or null if the
   *     given resource can't be transcoded.
   */
  TypedHolder<R> transcode(TypedHolder<Z> toTranscode, LoadOptions options);
}
