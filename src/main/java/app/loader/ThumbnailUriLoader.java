package app.loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.resource.bitmap.a0_2;

import g3.n_2;
import g3.o_2;
import g3.r_2;

import java.io.InputStream;

import z2.g_2;

public class ThumbnailUriLoader implements n_2<Uri, InputStream> {
    private final Context context;

    public ThumbnailUriLoader(Context context) {
        // Application context, so no shorter-lived context is retained.
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the option {@code a0_2.d} is set to -1.
     */
    private boolean isInfiniteTimeout(g_2 options) {
        // An unset option gives null, which counts as not infinite.
        Long timeout = options.c(a0_2.d);
        return timeout != null && timeout == -1;
    }

    @Override
    public n_2.a_2<InputStream> a(Uri uri, int width, int height, g_2 options) {
        // Loads only when the size check passes and the timeout option is exactly -1; otherwise it
        // returns null.
        return b3.b_2.d(width, height) && isInfiniteTimeout(options)
                ? new n_2.a_2<InputStream>(new u3.b_2(uri), b3.c_2.g(context, uri)) : null;
    }

    @Override
    public boolean b(Uri uri) {
        // Which URIs are handled is decided entirely by b3.b_2.c.
        return b3.b_2.c(uri);
    }

    public static class ThumbnailUriLoaderFactory implements o_2<Uri, InputStream> {
        private final Context context;

        public ThumbnailUriLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> a(r_2 multiFactory) {
            return new ThumbnailUriLoader(context);
        }
    }
}
