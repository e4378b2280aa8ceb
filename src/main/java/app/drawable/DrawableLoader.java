package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

public final class DrawableLoader {
  /**
   * Flipped to false for the whole process after the first NoClassDefFoundError, so later calls
   * skip the vector path. It is volatile so other threads see the change.
   */
  private static volatile boolean useResourcesApi = true;

  public static Drawable loadDrawable(Context context, int resId,
      Resources.Theme theme) {
    return loadDrawableInternal(context, context, resId, theme);
  }

  public static Drawable loadDrawableNoTheme(Context context, Context contextToLoad,
      int resId) {
    return loadDrawableInternal(context, contextToLoad, resId, null);
  }

  /**
   * context is only used to compare package names. contextToLoad supplies the resources and the
   * fallback theme.
   */
  private static Drawable loadDrawableInternal(Context context, Context contextToLoad, int resId,
      Resources.Theme theme) {
    try {
      if (useResourcesApi) {
        return loadVectorDrawable(contextToLoad, resId, theme);
      }
    } catch (NoClassDefFoundError e) {

      useResourcesApi = false;
    } catch (IllegalStateException e) {
      if (context.getPackageName().equals(contextToLoad.getPackageName())) {
        // If we're trying to fetch the drawable of the passed in context, just rethrow.
        throw e;
      } else {
        // Otherwise we're trying to obtain the drawable of a different context. We attempt to
        // recover by falling through to the ContextCompat method instead of crashing out.
        return ContextCompat.getDrawable(contextToLoad, resId);
      }
    } catch (Resources.NotFoundException e) {
      // Fall through to the plain resources lookup below.
    }
    // With no theme given, the theme of the context being loaded from is used.
    return loadFromResources(contextToLoad, resId, theme != null ? theme : contextToLoad.getTheme());
  }

  private static Drawable loadFromResources(Context context, int resId, Resources.Theme theme) {
    return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
  }

  private static Drawable loadVectorDrawable(Context context, int resId, Resources.Theme theme) {
    return AppCompatResources.getDrawable(theme != null ? new ContextThemeWrapper(context, theme) : context, resId);
  }

}
