package app.loader;

import android.content.Context;
import android.net.Uri;

import g3.n_2;
import g3.o_2;
import g3.r_2;

import java.io.InputStream;

import z2.g_2;

public class ContentUriLoader implements n_2<Uri, InputStream> {
    private final Context context;

    public ContentUriLoader(Context context) {
        // Keeps the application context so the loader does not hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    @Override
    public n_2.a_2<InputStream> a(Uri uri, int width, int height, g_2 options) {
        // Returns null when the size check fails, instead of a load.
        return b3.b_2.d(width, height) ? new n_2.a_2<InputStream>(new u3.b_2(uri), b3.c_2.f(context, uri)) : null;
    }

    @Override
    public boolean b(Uri uri) {
        // Which URIs are handled is decided entirely by b3.b_2.a.
        return b3.b_2.a(uri);
    }

    public static class ContentUriLoaderFactory implements o_2<Uri, InputStream> {

        private final Context context;

        public ContentUriLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> a(r_2 multiFactory) {
            return new ContentUriLoader(context);
        }
    }
}
