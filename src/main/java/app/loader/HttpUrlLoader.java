/*
 * Turns GlideUrl models into network InputStreams through Glide's HttpUrlFetcher, using a timeout
 * read from the request options. The factory owns one ModelCache that it shares with every loader
 * it builds. buildLoadData consults that cache so that equal URLs resolve to a single stored
 * GlideUrl instance before the fetcher is created.
 */
package app.loader;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class HttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Integer option holding the timeout handed to the fetcher; defaults to 2500.
     */
    public static final Option<Integer> TIMEOUT_OPTION = Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    /**
     * May be null, in which case models are used as passed, with no deduplication.
     */
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        // Reuse an equal model from the cache, or store this one
        if (modelCache != null) {
            // Width and height are fixed at 0 for both get and put, so entries ignore the
            // requested size: one URL at 100x100 and at 500x500 maps to one entry.
            GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached == null) {
                modelCache.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }

        // Options.get falls back to the option's 2500 default when the caller set no timeout.
        int timeout = options.get(TIMEOUT_OPTION);
        return new ModelLoader.LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(GlideUrl model) {
        // Accepts every GlideUrl, with no check of scheme or host.
        return true;
    }

    public static class HttpUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

        /**
         * Created once per factory with a size of 500 and passed to each loader built, so the
         * cache outlives individual loaders.
         */
        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500L);

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new HttpUrlLoader(cache);
        }

        @Override
        public void teardown() {
        }

    }
}
