package tree;

import java.util.List;

/**
 * Backs a wrapped TreeNode: getItems supplies one child per item, and isActive is reported through
 * isParentActive.
 */
public interface TreeParent<C> {
    List<C> getItems();
    boolean isActive();
}
