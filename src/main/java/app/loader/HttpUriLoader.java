package app.loader;

import android.net.Uri;

import g3.g_2;
import g3.n_2;
import g3.o_2;
import g3.r_2;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpUriLoader implements n_2<Uri, InputStream> {
    /**
     * Only lowercase "http" and "https" match, because the comparison is case-sensitive; a null
     * scheme is not contained, so it returns false.
     */
    private static final Set<java.lang.String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet<java.lang.String>(Arrays.asList("http", "https")));
    private final n_2<g_2, InputStream> urlLoader;

    public HttpUriLoader(n_2<g_2, InputStream> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public n_2.a_2<InputStream> a(Uri uri, int width, int height, z2.g_2 options) {
        // Delegates with the URI's string form, leaving size and options unchanged.
        return urlLoader.a(new g_2(uri.toString()), width, height, options);
    }

    @Override
    public boolean b(Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    public static class HttpUriLoaderFactory implements o_2<Uri, InputStream> {

        @Override
        public n_2<Uri, InputStream> a(r_2 multiFactory) {
            // The delegate is whatever the multi-factory supplies for g_2 models with InputStream
            // data.
            return new HttpUriLoader(multiFactory.d(g_2.class, InputStream.class));
        }

    }
}
