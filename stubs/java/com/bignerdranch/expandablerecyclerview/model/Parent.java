// Stand-in for expandable-recycler-view's Parent (com.bignerdranch.android:expandablerecyclerview 3.0,
// not usable here: built on the old support library): a row that holds child rows.
package com.bignerdranch.expandablerecyclerview.model;

import java.util.List;

public interface Parent<C> {
    List<C> getChildList();

    boolean isInitiallyExpanded();
}
