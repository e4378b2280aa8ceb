// Stand-in for FloatingTextButton (ru.dimorinny:floating-text-button, not on Maven Central): a rounded
// floating button with a title, here a plain frame holding a centred TextView.
package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatingTextButton extends FrameLayout {
    private final TextView titleView;

    public FloatingTextButton(Context context) {
        this(context, null);
    }

    /**
     * Reads none of the library's own layout attributes, such as floating_title; only setTitle
     * sets the text, and there is no icon.
     */
    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        titleView.setPadding(pad * 2, pad, pad * 2, pad);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(pad * 2);
        background.setColor(0xFFE0E0E0);
        setBackground(background);
        setClickable(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
