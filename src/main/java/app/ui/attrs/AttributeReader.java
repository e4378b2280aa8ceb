/*
 * Reads the maxEmojiCount integer of the EmojiEditText styleable from a view's attributes once, at
 * construction, and exposes it through getValue().
 */
package app.ui.attrs;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.emoji2.viewsintegration.R;

/**
 * Reads an integer style attribute of a view.
 */
public class AttributeReader {

    private int value;

    public AttributeReader(View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // With null attrs nothing is read and value stays 0; the Integer.MAX_VALUE default applies
        // only when attrs exist but lack the attribute.
        if (attrs != null) {
            TypedArray a = view.getContext().obtainStyledAttributes(
                    attrs, R.styleable.EmojiEditText, defStyleAttr, defStyleRes);
            value = a.getInteger(R.styleable.EmojiEditText_maxEmojiCount, Integer.MAX_VALUE);
            a.recycle();
        }
    }

    public int getValue() {
        return value;
    }

}
