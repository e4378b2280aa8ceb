package app.loader;

import g3.g_2;
import g3.n_2;
import g3.o_2;
import g3.r_2;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements n_2<URL, InputStream> {
    private final n_2<g_2, InputStream> urlLoader;

    public UrlLoader(n_2<g_2, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public n_2.a_2<InputStream> a(URL url, int width, int height, z2.g_2 options) {
        // Wraps the URL in g_2 and delegates with the same size and options.
        return urlLoader.a(new g_2(url), width, height, options);
    }

    @Override
    public boolean b(URL url) {
        // Accepts every URL; the delegate does the loading.
        return true;
    }

    public static class UrlLoaderFactory implements o_2<URL, InputStream> {

        @Override
        public n_2<URL, InputStream> a(r_2 multiFactory) {
            return new UrlLoader(multiFactory.d(g_2.class, InputStream.class));
        }

    }
}
