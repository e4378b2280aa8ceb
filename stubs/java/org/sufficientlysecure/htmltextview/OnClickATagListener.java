// Stand-in for html-textview's OnClickATagListener (org.sufficientlysecure:html-textview, not on Maven
// Central): told when a link is tapped; returning false lets the link open as usual.
package org.sufficientlysecure.htmltextview;

import android.view.View;

import androidx.annotation.Nullable;

public interface OnClickATagListener {
    boolean onClick(View widget, String spannedText, @Nullable String href);
}
