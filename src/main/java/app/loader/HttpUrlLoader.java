package app.loader;

import a3.j_2;

import g3.g_2;
import g3.m_2;
import g3.n_2;
import g3.o_2;
import g3.r_2;

import java.io.InputStream;

public class HttpUrlLoader implements n_2<g_2, InputStream> {
    /**
     * Integer option holding the timeout handed to the fetcher; defaults to 2500.
     */
    public static final z2.f_2<Integer> TIMEOUT_OPTION = z2.f_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    private final m_2<g_2, g_2> modelCache;

    public HttpUrlLoader(m_2<g_2, g_2> modelCache) {
        this.modelCache = modelCache;
    }

    @Override
    public n_2.a_2<InputStream> a(g_2 model, int width, int height, z2.g_2 options) {
        // Reuse an equal model from the cache, or store this one
        if (modelCache != null) {
            // Width and height are passed as 0 so one entry serves every requested size of the
            // same model.
            g_2 cached = modelCache.a(model, 0, 0);
            if (cached == null) {
                modelCache.b(model, 0, 0, model);
            } else {
                model = cached;
            }
        }

        // Falls back to the 2500 default when the options do not set a timeout.
        int timeout = options.c(TIMEOUT_OPTION);
        return new n_2.a_2<>(model, new j_2(model, timeout));
    }

    @Override
    public boolean b(g_2 model) {
        // Accepts every model.
        return true;
    }

    public static class HttpUrlLoaderFactory implements o_2<g_2, InputStream> {

        /**
         * This one instance is handed to every loader the factory builds, so they all share it.
         */
        private final m_2<g_2, g_2> cache = new m_2<>(500L);

        @Override
        public n_2<g_2, InputStream> a(r_2 multiFactory) {
            return new HttpUrlLoader(cache);
        }

    }
}
