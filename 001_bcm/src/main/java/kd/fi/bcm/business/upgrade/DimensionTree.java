package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tree of dimension members keyed by K; the root holds the member without a parent.
 */
public class DimensionTree<K, T> {

    private final K key;
    private final T data;
    /**
     * Children keep insertion order, and dfs, count and dfsWithIdx walk them in that order.
     * Recursion depth equals tree depth.
     */
    private final List<DimensionTree<K, T>> children = new ArrayList<>(10);

    public DimensionTree(K key, T data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public T getData() {
        return data;
    }

    public List<DimensionTree<K, T>> getChildren() {
        return children;
    }

    /**
     * Visits this node, then each child's subtree in order.
     */
    public void dfs(Consumer<DimensionTree<K, T>> visitor) {
        visitor.accept(this);
        for (DimensionTree<K, T> child : children) {
            child.dfs(visitor);
        }
    }

    /**
     * The number of nodes of this subtree, this node included.
     */
    public int count() {
        int count = 1;
        for (DimensionTree<K, T> child : children) {
            count += child.count();
        }
        return count;
    }

    /**
     * Visits the nodes as dfs does, each with its index in that order counted from start; returns
     * the index after the last node visited.
     */
    public int dfsWithIdx(BiConsumer<DimensionTree<K, T>, Integer> visitor, int start) {
        visitor.accept(this, start);
        // For example, a root with two leaf children and start 5: the root gets 5, the children
        // get 6 and 7, and the call returns 8. The return value minus start equals count().
        int idx = start + 1;
        for (DimensionTree<K, T> child : children) {
            idx = child.dfsWithIdx(visitor, idx);
        }
        return idx;
    }

    /**
     * Builds the tree from members keyed by id, each child under its "parent" in the order given.
     * Null when the members do not form one tree: no member or more than one member has its
     * parent outside the given members.
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] dyns) {
        Map<String, DimensionTree<String, DynamicObject>> nodes = new HashMap<>(dyns.length);
        // All nodes exist before the second loop, so children may precede their parents in the
        // array.
        for (DynamicObject dyn : dyns) {
            nodes.put(dyn.getString("id"), new DimensionTree<>(dyn.getString("id"), dyn));
        }
        DimensionTree<String, DynamicObject> root = null;
        for (DynamicObject dyn : dyns) {
            DynamicObject parent = dyn.getDynamicObject("parent");
            // A missing parent, or a parent not among the given rows, makes this row the root
            // candidate.
            DimensionTree<String, DynamicObject> parentNode = parent == null ? null : nodes.get(parent.getString("id"));
            if (parentNode != null) {
                parentNode.children.add(nodes.get(dyn.getString("id")));
            } else if (root == null) {
                root = nodes.get(dyn.getString("id"));
            } else {
                // A second root candidate ends the build at once, and the children attached so far
                // are discarded.
                return null;
            }
        }
        // Empty input returns null here, because no row ever becomes root.
        return root;
    }
}
