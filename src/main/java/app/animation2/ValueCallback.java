package app.animation2;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.LottieFrameInfo;

/**
 * Supplies the value of a property for the current frame.
 * <p>
 * The value is requested with a {@link FrameInfo} describing the current keyframe.
 */
public class ValueCallback<T> {
    /**
     * A single FrameInfo instance is kept and set again on every interpolateValue call.
     */
    private final LottieFrameInfo<T> interpolator = new LottieFrameInfo<>();

    protected T value;
    private BaseKeyframeAnimation<?, ?> animation;

    public ValueCallback(T value) {
        this.value = value;
    }

    /**
     * @param frameInfo Contains information about the current keyframe.
     */
    public T getValue(LottieFrameInfo<T> frameInfo) {
        return(value);
    }

    /**
     * Final, so subclasses change the result only through getValue.
     */
    public final T interpolateValue(float linearKeyframeProgress, float interpolatedKeyframeProgress,
            T startValue, T endValue, float startFrame, float endFrame, float overallProgress) {
        return(getValue(interpolator.set(linearKeyframeProgress, interpolatedKeyframeProgress, startValue,
                        endValue, startFrame, endFrame, overallProgress)));
    }

    public final void setAnimation(BaseKeyframeAnimation<?, ?> animation) {
        this.animation = animation;
    }
}
