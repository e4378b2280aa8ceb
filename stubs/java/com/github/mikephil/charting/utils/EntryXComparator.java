// Stand-in for MPAndroidChart's EntryXComparator (com.github.PhilJay:MPAndroidChart, not on Maven Central):
// orders entries by x, as line data sets need.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.Entry;

import java.util.Comparator;

public class EntryXComparator implements Comparator<Entry> {
    @Override
    public int compare(Entry a, Entry b) {
        return Float.compare(a.getX(), b.getX());
    }
}
