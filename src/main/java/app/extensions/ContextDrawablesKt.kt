/*
 * Adds two Android helpers. addObserver walks a context's wrapper chain to attach a lifecycle
 * observer. toGradientDrawable recursively reduces a background drawable to a GradientDrawable
 * that callers can edit, and throws a RuntimeException for shapes it cannot reduce.
 */
package app.extensions

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ContextThemeWrapper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Unwraps ContextThemeWrapper and the AppCompat one through baseContext until a LifecycleOwner is reached; any other
 * context drops the observer without error.
 */
fun Context.addObserver(observer: LifecycleObserver) {
    // The two ContextThemeWrapper classes are unrelated types, so each needs its own branch;
    // recursion stops at the first LifecycleOwner.
    return when (this) {
        is LifecycleOwner -> this.lifecycle.addObserver(observer)
        is ContextThemeWrapper -> this.baseContext.addObserver(observer)
        is androidx.appcompat.view.ContextThemeWrapper -> this.baseContext.addObserver(observer)
        else -> {
            // Do nothing
        }
    }
}

/**
 * For GradientDrawable and StateListDrawable input, the returned object is the same instance held
 * by the input, so edits to it change the original background.
 */
fun toGradientDrawable(drawable: Drawable): GradientDrawable {
    return if (drawable is GradientDrawable) drawable else if (drawable is ColorDrawable) {
        // Color Drawable
        val gDrawable = GradientDrawable()
        // Only the color carries over; the new drawable starts as a plain rectangle with no
        // corners or stroke.
        gDrawable.setColor(drawable.color)
        gDrawable
    } else if (drawable is InsetDrawable) {
        // Inset drawable
        val innerDrawable = drawable.drawable
        if (innerDrawable is RippleDrawable) {
            toGradientDrawable(innerDrawable.getDrawable(0))
        } else {
            innerDrawable?.let { toGradientDrawable(it) } ?: throw RuntimeException("Error reading background... Use a shape or a color in xml!")
        }
    } else if (drawable is StateListDrawable) {
        // Only the child for the current state is used, so the result depends on the view's state
        // when this is called.
        if(drawable.current is GradientDrawable) {
            drawable.current as GradientDrawable
        } else {
            throw RuntimeException("Error reading background... Use a shape or a color in xml!")
        }
    } else if (drawable is LayerDrawable) {
        // Only the bottom layer is converted and upper layers are dropped; a ripple over a shape
        // resolves to that shape.
        val actualBackgroundDrawable = drawable.getDrawable(0)
        toGradientDrawable(actualBackgroundDrawable)
    } else {
        throw RuntimeException("Error reading background... Use a shape or a color in xml!")
    }
}
