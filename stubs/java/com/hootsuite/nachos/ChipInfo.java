// Stand-in for nachos' ChipInfo (com.hootsuite.android:nachos, not on Maven Central): the text and
// data of a chip to create with NachoTextView.setTextWithChips.
package com.hootsuite.nachos;

public class ChipInfo {
    private final CharSequence mText;
    private final Object mData;

    public ChipInfo(CharSequence text, Object data) {
        mText = text;
        mData = data;
    }

    public CharSequence getText() {
        return mText;
    }

    public Object getData() {
        return mData;
    }
}
