// Stand-in for JumpingBeans (net.frakbot:jumpingbeans, not on Maven Central): appends three dots to a
// TextView that hop one after the other until stopJumping().
package net.frakbot.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public final class JumpingBeans {
    private final TextView textView;
    private final DotSpan[] dots;
    private final ValueAnimator animator;

    private JumpingBeans(TextView textView, DotSpan[] dots) {
        this.textView = textView;
        this.dots = dots;
        animator = ValueAnimator.ofFloat(0f, dots.length + 1f);
        animator.setDuration(1300);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float hop = textView.getTextSize() / 4f;
            for (int i = 0; i < dots.length; i++) {
                float phase = t - i;
                dots[i].shift = phase >= 0f && phase < 1f ? (int) Math.round(-hop * Math.sin(Math.PI * phase)) : 0;
            }
            textView.invalidate();
        });
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /** Stops the dots, leaving them in place. */
    public void stopJumping() {
        animator.cancel();
        for (DotSpan dot : dots) dot.shift = 0;
        textView.invalidate();
    }

    /** Sets up the dots on a TextView. */
    public static class Builder {
        private final TextView textView;
        private boolean appendDots;

        Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendJumpingDots() {
            appendDots = true;
            return this;
        }

        public JumpingBeans build() {
            SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
            DotSpan[] dots = new DotSpan[appendDots ? 3 : 0];
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new DotSpan();
                // Three dots are always appended in this stub, even after a trailing ellipsis
                // character, which the library drops before adding its dots.
                text.append('.');
                text.setSpan(dots[i], text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(text);
            JumpingBeans beans = new JumpingBeans(textView, dots);
            if (dots.length > 0) beans.animator.start();
            return beans;
        }
    }

    // moves one dot up by its current hop
    private static class DotSpan extends MetricAffectingSpan {
        int shift;

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += shift;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += shift;
        }
    }
}
