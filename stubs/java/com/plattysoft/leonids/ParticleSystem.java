// Stand-in for Leonids' ParticleSystem (com.plattysoft.leonids:LeonidsLib, not on Maven Central): a
// one-shot burst of a drawable's copies from the centre of a view, drawn over the activity's content.
// Each particle flies off at a random angle with a speed (dp/ms), scale and initial rotation picked from
// the set ranges, and fades out over the last milliseconds of its life.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final Random random = new Random();
    private float speedMin, speedMax;
    private float scaleMin = 1f, scaleMax = 1f;
    private int rotationMin, rotationMax;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableRedId;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        scaleMin = minScale;
        scaleMax = maxScale;
        return this;
    }

    /** The range, in degrees, of the angle each particle is drawn at. */
    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        rotationMin = minAngle;
        rotationMax = maxAngle;
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd, Interpolator interpolator) {
        fadeOutMillis = millisecondsBeforeEnd;
        fadeOutInterpolator = interpolator;
        return this;
    }

    private float pick(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /** Emits the particles at once from the emitter's centre. */
    public void oneShot(View emitter, int numParticles) {
        ViewGroup parent = activity.findViewById(android.R.id.content);
        Drawable drawable = ContextCompat.getDrawable(activity, drawableResId);
        if (parent == null || drawable == null) return;
        int n = Math.min(numParticles, maxParticles);
        float density = activity.getResources().getDisplayMetrics().density;
        int[] at = new int[2], origin = new int[2];
        emitter.getLocationInWindow(at);
        parent.getLocationInWindow(origin);
        float cx = at[0] - origin[0] + emitter.getWidth() / 2f, cy = at[1] - origin[1] + emitter.getHeight() / 2f;
        float[][] p = new float[n][4]; // dx, dy (px per ms), scale, rotation (degrees)
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            float speed = pick(speedMin, speedMax) * density;
            p[i] = new float[]{(float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                    pick(scaleMin, scaleMax), pick(rotationMin, rotationMax)};
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.round(16 * density);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.round(16 * density);
        drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
        long[] time = {0};
        View overlay = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                long t = time[0];
                int alpha = 255;
                if (fadeOutMillis > 0 && t > timeToLive - fadeOutMillis) {
                    float f = (float) (t - (timeToLive - fadeOutMillis)) / fadeOutMillis;
                    alpha = Math.round(255 * (1f - fadeOutInterpolator.getInterpolation(Math.min(1f, f))));
                }
                drawable.setAlpha(alpha);
                for (float[] q : p) {
                    canvas.save();
                    canvas.translate(cx + q[0] * t, cy + q[1] * t);
                    canvas.rotate(q[3]);
                    canvas.scale(q[2], q[2]);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        };
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator animator = ValueAnimator.ofInt(0, (int) timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            time[0] = (int) a.getAnimatedValue();
            overlay.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(overlay);
            }
        });
        animator.start();
    }
}
