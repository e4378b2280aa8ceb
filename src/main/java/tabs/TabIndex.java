/*
 * Pairs a tab type id with a position; the constructor takes ints but both are kept and returned
 * as doubles.
 */
package tabs;

import com.google.gson.annotations.SerializedName;

public class TabIndex {
    @SerializedName("typeId")
    private double typeId;

    @SerializedName("tabIndex")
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
