/*
 * Serves video thumbnails from MediaStore video Uris to Glide as InputStreams. handles() admits
 * MediaStore video Uris. buildLoadData returns a ThumbFetcher video fetcher only when the request
 * is thumbnail-sized and the VideoDecoder.TARGET_FRAME option holds -1; any other request gets
 * null. The nested factory creates one loader per build call from its stored context.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.signature.ObjectKey;

public class ThumbnailUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public ThumbnailUriLoader(Context context) {
        // The application context keeps the caller's shorter-lived context from being retained by
        // the loader.
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the option {@code a0_2.d} is set to -1.
     */
    private boolean isInfiniteTimeout(Options options) {
        // The null check guards the unboxing in the comparison; any value other than -1, such as 0
        // or 5000, gives false.
        Long timeout = options.get(VideoDecoder.TARGET_FRAME);
        return timeout != null && timeout == -1;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // Both conditions must hold. The Uri, wrapped in ObjectKey, becomes the cache key.
        return MediaStoreUtil.isThumbnailSize(width, height) && isInfiniteTimeout(options)
                ? new ModelLoader.LoadData<InputStream>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri)) : null;
    }

    @Override
    public boolean handles(Uri uri) {
        // Which URIs are handled is decided entirely by MediaStoreUtil.isThumbnailSize.
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    public static class ThumbnailUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public ThumbnailUriLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ThumbnailUriLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
