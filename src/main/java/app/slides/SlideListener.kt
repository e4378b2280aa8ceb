/*
 * Receives each slide change with its index, and the end of the sequence.
 */
package app.slides

interface SlideListener {

    fun onSlideChanged(current: MediaSlide, index: Int)

    fun onFinished()
}
