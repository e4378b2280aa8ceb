// Stand-in for InsLoadingView (com.qintong:insLoadingAnimation, not on Maven Central): a round image
// with an Instagram-story ring; the ring shows while the status is UNCLICKED or LOADING.
package com.qintong.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class InsLoadingView extends AppCompatImageView {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Status status = Status.LOADING;

    public InsLoadingView(Context context) {
        super(context);
        init();
    }

    public InsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.rgb(225, 48, 108));
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (status != Status.CLICKED) {
            float r = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
            // LOADING only dims a still ring in this stub, while the library animates a spinning
            // gradient ring in that state.
            ringPaint.setAlpha(status == Status.LOADING ? 128 : 255);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, ringPaint);
        }
    }

    /** The ring's state: not yet opened, loading, opened. */
    public enum Status {
        LOADING, CLICKED, UNCLICKED
    }
}
