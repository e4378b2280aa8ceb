/*
 * A shadow whose getDrawable always returns a new ColorDrawable of one fixed colour, so the widget
 * configuration screens have a wallpaper to draw.
 */
package testing;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow holds fields of android.app.wallpaper.WallpaperDescription,
 * a class SDK 35 lacks, so WallpaperManager.getInstance fails with NoClassDefFoundError there. Screens that
 * show the wallpaper (the widget configuration screens) use this shadow instead: a plain wallpaper.
 * Use with {@code @Config(shadows = ShadowWallpaperManagerSdk35.class)}.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerSdk35 {
    @Implementation
    protected Drawable getDrawable() {
        // A new drawable on every call, so changes one screen makes to it never carry over to the
        // next.
        return new ColorDrawable(0xFF3F51B5);
    }
}
