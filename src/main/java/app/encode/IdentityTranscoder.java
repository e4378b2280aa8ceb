package app.encode;

import app.holder2.TypedHolder;
import app.options.LoadOptions;

/**
 * Trivial transcoder that returns the resource passed in.
 *
 * @param <Z> The type of resource passed in and returned.
 */
public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {
  /**
   * One instance serves every type. transcode() only returns its input, so the unchecked cast in
   * getInstance() cannot break a caller.
   */
  private static final IdentityTranscoder<?> INSTANCE = new IdentityTranscoder<>();

  @SuppressWarnings("unchecked")
  public static <Z> ResourceTranscoder<Z, Z> getInstance() {
    return (ResourceTranscoder<Z, Z>) IdentityTranscoder.INSTANCE;
  }

  @Override
  public TypedHolder<Z> transcode(TypedHolder<Z> toTranscode, LoadOptions options) {
    return toTranscode;
  }
}
