/*
 * Adapts http and https android.net.Uri models to the loader Glide has for GlideUrl, so network
 * Uris take the same fetch path as GlideUrl models. When built, the factory asks the
 * MultiModelLoaderFactory for the GlideUrl-to-InputStream loader. Each buildLoadData call turns
 * the Uri into a string-backed GlideUrl and forwards width, height and options unchanged.
 */
package app.loader;

import android.net.Uri;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpUriLoader implements ModelLoader<Uri, InputStream> {
    /**
     * The match is an exact HashSet lookup, so "HTTPS" or a null scheme (a relative Uri) is not
     * handled.
     */
    private static final Set<java.lang.String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet<java.lang.String>(Arrays.asList("http", "https")));
    private final ModelLoader<GlideUrl, InputStream> urlLoader;

    public HttpUriLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        // The result, including null, comes straight from the delegate; this loader adds no
        // caching or key of its own.
        return urlLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The delegate is whatever the multi-factory supplies for GlideUrl models with InputStream
            // data.
            return new HttpUriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }

    }
}
