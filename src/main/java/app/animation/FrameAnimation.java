package app.animation;

import app.animation2.FrameInfo;
import app.animation2.Keyframe;
import app.animation2.ValueCallback;

import java.util.Collections;

public class FrameAnimation<K,A> extends KeyframeAnimation<K,A> {

    private final FrameInfo<A> frames=new FrameInfo<A>();

    private final A value;

    public FrameAnimation(ValueCallback<A> valueCallback) {
        this(valueCallback,null);
    }
    public FrameAnimation(ValueCallback<A> valueCallback, A value) {
        super(Collections.<Keyframe<K>>emptyList());
        setValueCallback(valueCallback);
        this.value=value;
    }

    @Override
    public A buildFrame() {
        return valueCallback.interpolateValue(0,0,value,value,getProgress(),getProgress(), getProgress());
    }

    @Override
    A buildFrameAt(Keyframe<K> keyframe, float keyframeProgress) {
        return buildFrame();
    }

    @Override
    float getMaximum() {
        return 1f;
    }

    @Override
    public void reset() {
        if(valueCallback!=null) super.reset();
    }

    @Override
    public void setProgress(float progress) {
        this.progress=progress;
    }
}
