/*
 * Keyframe animation that holds no keyframes and takes every value from its value callback. The
 * callback gets the stored value as both start and end, and the current progress for all three
 * progress arguments. Progress is stored directly, with no keyframe lookup, and listeners are
 * notified only once a callback is present.
 */
package app.animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.LottieValueCallback;

import java.util.Collections;

public class FrameAnimation<K,A> extends BaseKeyframeAnimation<K,A> {

    private final LottieFrameInfo<A> frames=new LottieFrameInfo<A>();

    private final A value;

    public FrameAnimation(LottieValueCallback<A> valueCallback) {
        this(valueCallback,null);
    }
    public FrameAnimation(LottieValueCallback<A> valueCallback, A value) {
        // The keyframe list is empty, so the base class has nothing to interpolate, and
        // getEndProgress returning 1 keeps progress in the range 0 to 1.
        super(Collections.<Keyframe<K>>emptyList());
        setValueCallback(valueCallback);
        this.value=value;
    }

    @Override
    public A getValue() {
        // Start and end frames are 0 and the fixed value is passed twice, so the callback's input
        // changes only through progress.
        return valueCallback.getValueInternal(0,0,value,value,getProgress(),getProgress(), getProgress());
    }

    @Override
    A getValue(Keyframe<K> keyframe, float keyframeProgress) {
        return getValue();
    }

    @Override
    float getEndProgress() {
        return 1f;
    }

    @Override
    public void notifyListeners() {
        if(valueCallback!=null) super.notifyListeners();
    }

    @Override
    public void setProgress(float progress) {
        this.progress=progress;
    }
}
