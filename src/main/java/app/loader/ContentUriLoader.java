/*
 * Supplies Glide with InputStreams for MediaStore image Uris, but only for thumbnail-sized
 * requests. Glide builds a loader through the nested factory. handles() filters Uris by their
 * MediaStore image form. buildLoadData then returns a ThumbFetcher-backed LoadData when the size
 * qualifies, and null otherwise.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.signature.ObjectKey;

public class ContentUriLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public ContentUriLoader(Context context) {
        // Keeps the application context rather than the caller's, so a loader held by Glide does
        // not retain an Activity or other short-lived context.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // The Uri, wrapped in ObjectKey, is the cache key, so one Uri shares a key at every
        // thumbnail size. Whether width and height qualify is left to
        // MediaStoreUtil.isThumbnailSize; any other size gives null.
        return MediaStoreUtil.isThumbnailSize(width, height) ? new ModelLoader.LoadData<InputStream>(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(context, uri)) : null;
    }

    @Override
    public boolean handles(Uri uri) {
        // Which URIs are handled is decided entirely by MediaStoreUtil.isMediaStoreImageUri.
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    public static class ContentUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

        private final Context context;

        public ContentUriLoaderFactory(Context context) {
            // Stored as given; ContentUriLoader switches to the application context when each
            // loader is built.
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new ContentUriLoader(context);
        }

        /**
         * Nothing to release, because the factory holds only a context.
         */
        @Override
        public void teardown() {
        }
    }
}
