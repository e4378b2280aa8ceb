// Stand-in for SnowfallView (com.jetradarmobile:android-snowfall, not on Maven Central): a plain view
// that draws white snowflakes falling down its area while it is attached.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private static final int FLAKES = 40;
    private final float[] xs = new float[FLAKES];
    private final float[] ys = new float[FLAKES];
    private final float[] sizes = new float[FLAKES];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random(7);

    public SnowfallView(Context context) {
        super(context);
        init();
    }

    /**
     * The attributes go only to View, so the library's XML settings such as the flake count have
     * no effect in this stub: there are always 40 flakes, placed from a fixed seed.
     */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        for (int i = 0; i < FLAKES; i++) {
            xs[i] = random.nextFloat();
            ys[i] = random.nextFloat();
            sizes[i] = 2f + random.nextFloat() * 6f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < FLAKES; i++) {
            canvas.drawCircle(xs[i] * getWidth(), ys[i] * getHeight(), sizes[i] * density / 2f, paint);
            ys[i] += 0.004f * sizes[i];
            if (ys[i] > 1f) {
                ys[i] = 0f;
                xs[i] = random.nextFloat();
            }
        }
        if (isShown()) postInvalidateDelayed(40);
    }
}
