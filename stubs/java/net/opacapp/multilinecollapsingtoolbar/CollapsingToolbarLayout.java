// Stand-in for the multi-line CollapsingToolbarLayout (net.opacapp:multiline-collapsingtoolbar, not on
// Maven Central, built on the old support library). The library is Material's CollapsingToolbarLayout
// with a title of several lines; this is Material's, whose title keeps to one line.
package net.opacapp.multilinecollapsingtoolbar;

import android.content.Context;
import android.util.AttributeSet;

public class CollapsingToolbarLayout extends com.google.android.material.appbar.CollapsingToolbarLayout {
    public CollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
