/*
 * Adapts a parent for the expandable RecyclerView library: its child list is getItems, and active
 * parents start expanded.
 */
package tree;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public interface TreeParent<C> extends Parent<C> {
    List<C> getItems();
    boolean isActive();

    @Override
    default List<C> getChildList() {
        return getItems();
    }

    @Override
    default boolean isInitiallyExpanded() {
        return isActive();
    }
}
