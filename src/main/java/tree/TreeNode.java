/*
 * Wraps items for an expandable list in one of two shapes: a leaf node holding a child value, or a
 * wrapped node around a TreeParent with one leaf node per item. getChildren and isParentActive
 * only work on wrapped nodes and throw otherwise. Selection is a plain flag kept outside equality.
 */
package tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<P extends TreeParent<C>, C> {
    private C value;
    private boolean wrapped;
    private P parent;
    private List<TreeNode<P, C>> children;
    private boolean selected;

    public TreeNode(C value) {
        this.value = value;
        wrapped = false;
        selected = false;
    }

    public TreeNode(P parent) {
        this.parent = parent;
        wrapped = true;
        selected = false;
        // Child leaves are built from the parent's items at this moment; later changes to those
        // items show up only after setParent rebuilds them.
        children = buildChildren(parent);
    }

    private List<TreeNode<P, C>> buildChildren(P parent) {
        List<TreeNode<P, C>> treeNodes = new ArrayList<>();
        for (C c : parent.getItems()) {
            treeNodes.add(new TreeNode<>(c));
        }
        return treeNodes;
    }

    public C getValue() {
        return value;
    }

    public P getParent() {
        return parent;
    }

    public List<TreeNode<P, C>> getChildren() {
        if (!wrapped) {
            throw new IllegalStateException("Parent not wrapped");
        }
        return children;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Nodes match when both parent and value match, nulls matching nulls; leaves from
        // buildChildren have no parent, so equal values make equal leaves.
        if (o == null || getClass() != o.getClass()) return false;

        TreeNode<?, ?> treeNode = (TreeNode<?, ?>) o;

        if (parent != null ? !parent.equals(treeNode.parent) : treeNode.parent != null)
            return false;
        return value != null ? value.equals(treeNode.value) : treeNode.value == null;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public boolean isParentActive() {
        if (!wrapped) {
            throw new IllegalStateException("Parent not wrapped");
        }
        return parent.isActive();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        int result = parent != null ? parent.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * Replaces the parent and rebuilds the children from its items; wrapped keeps its current
     * value.
     */
    public void setParent(P parent) {
        this.parent = parent;
        children = buildChildren(parent);
    }

}
