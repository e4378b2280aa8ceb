// Stand-in for PinView (com.chaos.view:pinview, not on Maven Central): an edit text for a short PIN.
// The library draws one box per digit; this keeps the plain EditText look and its text and error.
package com.chaos.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Only the constructors: the library's setItemCount, setItemRadius and other box-styling setters
 * are not offered.
 */
public class PinView extends AppCompatEditText {
    public PinView(Context context) {
        super(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
