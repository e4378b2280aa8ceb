// Stand-in for loading-button-android's CircularProgressButton (br.com.simplepass:loading-button-android,
// not on Maven Central): a button that, between startAnimation() and revertAnimation(), hides its text
// and draws a progress ring instead.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CircularProgressButton extends AppCompatButton {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loading;
    private CharSequence savedText;

    public CircularProgressButton(Context context) {
        super(context);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void startAnimation() {
        if (loading) return;
        savedText = getText();
        loading = true;
        super.setText("", BufferType.NORMAL);
        invalidate();
    }

    public void revertAnimation() {
        revertAnimation(null);
    }

    /** Stops the progress, restores the text, then runs the listener. */
    public void revertAnimation(Function0<Unit> onAnimationEndListener) {
        if (loading) {
            loading = false;
            super.setText(savedText, BufferType.NORMAL);
            invalidate();
        }
        // The listener runs at once, on the calling thread; the library runs it only when its
        // revert animation ends.
        if (onAnimationEndListener != null) onAnimationEndListener.invoke();
    }

    /** While loading, a new text is kept and shown when the progress ends. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (loading) {
            savedText = text;
            return;
        }
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loading) {
            ringPaint.setColor(getCurrentTextColor());
            float r = Math.min(getWidth(), getHeight()) / 3f;
            canvas.drawArc(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r,
                    -90, 270, false, ringPaint);
        }
    }
}
