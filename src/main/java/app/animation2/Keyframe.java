/*
 * Holds one animated segment: a start and end value, an optional interpolator and the frame range
 * they span. Frame numbers are turned into progress fractions of the composition's duration,
 * measured from the composition's start frame. These fractions are computed on first request and
 * then reused. The numeric value getters likewise cache the value cast to float or int. Without a
 * composition the keyframe covers the whole 0 to 1 progress range.
 */
package app.animation2;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

/**
 * Animated value between a start and an end frame.
 *
 * @param <T> type of the animated value
 */
public class Keyframe<T> {
    private final LottieComposition composition;
    public final T startValue;
    public T endValue;
    public final Interpolator interpolator;

    // -3.9876458E06F and 784923401 mark values that have not been cached yet.
    private float cachedStartFloat = -3.9876458E06F;
    private float cachedEndFloat = -3.9876458E06F;
    private int cachedStartInt = 784923401;
    private int cachedEndInt = 784923401;

    public final float startFrame;
    public Float endFrame;
    /**
     * Float.MIN_VALUE marks progress that has not been computed yet; once set, later changes to
     * endFrame or to the composition's frames are not seen.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;

    public PointF pathStartPoint = null;
    public PointF pathEndPoint = null;

    public Keyframe(final LottieComposition composition, final T startValue,
            final T endValue, final Interpolator interpolator,
            final float startFrame, final Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Static keyframe: start and end share one value, and with no composition progress always
     * spans 0 to 1, so these frame bounds are never read by the progress getters.
     */
    public Keyframe(final T value) {
        this.composition = null;
        this.startValue = this.endValue = value;
        this.interpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Whether this keyframe is in the range of startFrame <= progress < endFrame.
     */
    public boolean containsProgress(float progress) {
        // Half-open range: a progress equal to the end progress is not contained, so a static
        // keyframe contains every progress from 0 up to, but not including, 1.
        return(progress >= getStartProgress() && progress < getEndProgress());
    }

    public float getEndProgress() {
        if(composition == null) {
            return(1f);
        } else if(this.endProgress == Float.MIN_VALUE) {
            if(endFrame == null) {
                // With no end frame the keyframe runs to progress 1.
                this.endProgress = 1f;
            } else {
                // Example: startFrame 10, endFrame 30 and getDurationFrames() returning 60 add
                // 20/60 ≈ 0.333 to the start progress.
                float durationFrames = endFrame - startFrame;
                float durationProgress = durationFrames / composition.getDurationFrames();
                this.endProgress = getStartProgress() + durationProgress;
            }
        }

        return(endProgress);
    }

    public float getEndValueFloat() {
        if(cachedEndFloat == -3.9876458E06F) {
            // Unchecked cast: endValue must be a Float here or a ClassCastException follows, and a
            // null value fails when unboxed; the result is cached, so set endValue before the
            // first call.
            cachedEndFloat = (Float)endValue;
        }

        return(cachedEndFloat);
    }

    public int getEndValueInt() {
        if(cachedEndInt == 784923401) {
            cachedEndInt = (Integer)endValue;
        }

        return(cachedEndInt);
    }

    public float getStartProgress() {
        if(composition == null) {
            return(0f);
        } else if(startProgress == Float.MIN_VALUE) {
            // Example: startFrame 20, getStartFrame() returning 10 and getDurationFrames()
            // returning 40 give 0.25.
            this.startProgress = (this.startFrame - composition.getStartFrame()) /
                    composition.getDurationFrames();
        }

        return(startProgress);
    }

    public float getStartValueFloat() {
        if(cachedStartFloat == -3.9876458E06F) {
            cachedStartFloat = (Float)startValue;
        }

        return(cachedStartFloat);
    }

    public int getStartValueInt() {
        // Same caching as the float getters, for Integer values.
        if(cachedStartInt == 784923401) {
            cachedStartInt = (Integer)startValue;
        }

        return(cachedStartInt);
    }

    public boolean hasNoInterpolator() {
        return(interpolator == null);
    }

    @Override
    public String toString() {
        return("Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}');
    }
}
