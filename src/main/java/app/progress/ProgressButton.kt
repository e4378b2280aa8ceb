/*
 * Declares the contract for a button that morphs between shapes and draws a spinning progress bar.
 * It extends Drawable.Callback, so drawables it hosts can ask it to redraw, and LifecycleObserver,
 * so it can be registered with a lifecycle.
 */
package app.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleObserver

interface ProgressButton: Drawable.Callback, LifecycleObserver {
    /**
     * context, invalidate, setBackground, setClickable and setCompoundDrawables match the View and
     * TextView members of the same names, so a TextView subclass already provides them.
     */
    val context: Context

    var drawableBackground: Drawable
    var paddingProgress: Float
    var spinningBarWidth: Float
    var spinningBarColor: Int
    val finalWidth: Int
    val finalHeight: Int

    fun invalidate()

    fun stopSpinning()

    fun startSpinning()

    fun revertToButton()

    fun morphToRect()

    fun morphToCircle()

    fun prepareAnimation()

    fun setBackground(background: Drawable?)

    fun setClickable(clickable: Boolean)

    fun setFinalCorner(finalCorner: Float)

    fun setInitialCorner(initialCorner: Float)

    fun drawBackground(canvas: Canvas)

    fun resetState()

    fun showDefaultState()

    fun setCompoundDrawables(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?)

    /**
     * The callback type is non-null, so clearing is done by passing an empty lambda rather than
     * null.
     */
    fun setFinishCallback(callback: () -> Unit)

    // Replaces the finish callback with one that does nothing
    fun clearFinishCallback() = setFinishCallback {}

    fun drawSpinner(canvas: Canvas)
}
