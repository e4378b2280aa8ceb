/*
 * Models slides as a closed set of kinds, a remote image or a video, each with a duration in
 * seconds and a View assigned later.
 */
package app.slides

import android.view.View

sealed class MediaSlide(open val durationInSeconds: Int) {
    class RemoteImage protected constructor() : MediaSlide(0) {
        lateinit var imageUrl: String
            private set

        override var durationInSeconds: Int = 0
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is RemoteImage) {
                return false
            }
            if (imageUrl != other.imageUrl) {
                return false
            }
            return durationInSeconds == other.durationInSeconds
        }

        /**
         * Combines the same two fields that equals compares, for example a URL hash of 5 and a
         * duration of 3 give 5 * 31 + 3 = 158.
         */
        override fun hashCode(): Int = imageUrl.hashCode() * 31 + durationInSeconds

        override fun toString(): String =
            "RemoteImage(imageUrl=$imageUrl, durationInSeconds=$durationInSeconds)"
    }

    /**
     * Does not override durationInSeconds, so it reads the fixed 10 passed to the base.
     */
    data class Video(val videoUrl: String) : MediaSlide(10)

    lateinit var view: View
}
