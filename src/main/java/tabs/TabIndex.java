package tabs;

import ej.c_2;

/**
 * Links a tab type to its position. The int arguments are stored as double, so a tab index of 3 is
 * returned as 3.0.
 */
public class TabIndex {
    @c_2("typeId")
    private double typeId;

    @c_2("tabIndex")
    private double tabIndex;

    public TabIndex(int typeId, int tabIndex) {
        this.typeId = typeId;
        this.tabIndex = tabIndex;
    }

    public double getTabIndex() {
        return tabIndex;
    }

    public double getTypeId() {
        return typeId;
    }
}
