// Stand-in for nachos' Chip (com.hootsuite.android:nachos, not on Maven Central): one chip of a
// NachoTextView, its text and the object it stands for.
package com.hootsuite.nachos.chip;

public interface Chip {
    CharSequence getText();

    Object getData();
}
