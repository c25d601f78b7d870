package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension member as the data of a DimensionTree node: its id, number, parent id, order (dseq)
 * and the row it was read from.
 */
public class DimensionNode {

    private final Long id;
    private final String number;
    private final Long parent;
    private final int dseq;
    private final DynamicObject dyn;

    private DimensionNode(Long id, String number, Long parent, int dseq, DynamicObject dyn) {
        this.id = id;
        this.number = number;
        this.parent = parent;
        this.dseq = dseq;
        this.dyn = dyn;
    }

    /**
     * Builds the member tree below a virtual root (id 0, empty number and row): each member under
     * its "parent" (a row or its id) when that parent is among the given members, otherwise under the
     * virtual root, in the order given. A shared member is placed by its own row, so the same source
     * member can show under several parents. Null when no member is given.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] dyns) {
        if (dyns == null || dyns.length == 0) {
            return null;
        }
        // Members whose parent is 0 or is not among the given rows hang here. The root's row is an
        // empty DynamicObject, not a stored member.
        DimensionTree<String, DimensionNode> root = new DimensionTree<>("0", new DimensionNode(0L, "", 0L, 0, new DynamicObject()));
        Map<Long, DimensionTree<String, DimensionNode>> nodes = new HashMap<>(dyns.length);
        // Every node is created before any is attached, so a child may come before its parent in
        // the array.
        for (DynamicObject dyn : dyns) {
            DimensionNode node = new DimensionNode(dyn.getLong("id"), dyn.getString("number"), parentId(dyn), dyn.getInt("dseq"), dyn);
            nodes.put(node.id, new DimensionTree<>(String.valueOf(node.id), node));
        }
        for (DynamicObject dyn : dyns) {
            DimensionTree<String, DimensionNode> parentNode = nodes.get(parentId(dyn));
            (parentNode == null ? root : parentNode).getChildren().add(nodes.get(dyn.getLong("id")));
        }
        return root;
    }

    /**
     * "parent" may be a row, an id value or absent. Absent gives 0, which is the virtual root's
     * id.
     */
    private static Long parentId(DynamicObject dyn) {
        Object parent = dyn.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        // A plain value is read through its text, e.g. "1024" gives 1024L. Non-numeric text throws
        // NumberFormatException.
        return parent == null ? 0L : Long.valueOf(parent.toString());
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The parent member's id; 0 for a top member. */
    public Long getParent() {
        return parent;
    }

    public int getDseq() {
        return dseq;
    }

    public DynamicObject getDyn() {
        return dyn;
    }
}
