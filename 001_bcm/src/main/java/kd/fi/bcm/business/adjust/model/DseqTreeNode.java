package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One sequence number ("dseq") of an adjustment group as a tree node: "1-2" is the second child of
 * "1". It holds the rows with that dseq (the default-currency rows and the rows in other
 * currencies); a node without rows is a placeholder for a missing ancestor.
 */
public class DseqTreeNode {

    private final String dseq;
    private final List<DynamicObject> defaultData = new ArrayList<>(2);
    private final List<DynamicObject> otherCurrencyData = new ArrayList<>(2);
    private final List<DseqTreeNode> children = new ArrayList<>(4);

    /** The root of a group. */
    public DseqTreeNode() {
        // The cast selects the String constructor; a bare null would be ambiguous against the
        // DynamicObject one.
        this((String) null);
    }

    /** A placeholder for the dseq. */
    public DseqTreeNode(String dseq) {
        this.dseq = dseq;
    }

    public DseqTreeNode(DynamicObject entry) {
        this(entry.getString("dseq"));
        if (entry.getBoolean("isdefaultcurrency")) {
            defaultData.add(entry);
        } else {
            otherCurrencyData.add(entry);
        }
    }

    public String getDseq() {
        return dseq;
    }

    /** The dseq without its last part; null for a top-level dseq. */
    public String getParentDseq() {
        // E.g. "1-2-3" gives "1-2"; "1" gives null.
        if (dseq == null || dseq.lastIndexOf('-') < 0) {
            return null;
        }
        return dseq.substring(0, dseq.lastIndexOf('-'));
    }

    public boolean hasDefaultData() {
        return !defaultData.isEmpty();
    }

    /**
     * Always adds to the default-currency rows, whatever the row's own currency flag.
     */
    public void addSameDseqData(DynamicObject entry) {
        defaultData.add(entry);
    }

    public void addOtherCurrencyData(DynamicObject entry) {
        otherCurrencyData.add(entry);
    }

    public void addChild(DseqTreeNode child) {
        children.add(child);
    }

    /** Sets the field on every row of this node. */
    public void updateField(String field, Object value) {
        defaultData.forEach(e -> e.set(field, value));
        otherCurrencyData.forEach(e -> e.set(field, value));
    }

    /**
     * Numbers the children 1, 2, 3 ... below this node's dseq, in the order they are shown (the
     * smallest show sequence in each child's subtree), and so on down the tree.
     */
    public void updateDseq() {
        number(children, dseq);
    }

    private static void number(List<DseqTreeNode> nodes, String prefix) {
        // Sorts the children list itself. A subtree without any rows counts as Integer.MAX_VALUE
        // and so sorts last.
        nodes.sort(Comparator.comparingInt(DseqTreeNode::minShowSeq));
        int index = 1;
        for (DseqTreeNode node : nodes) {
            // E.g. under the root (null dseq) the children become "1", "2"; under "1" they become
            // "1-1", "1-2". A placeholder gets a number that is passed on to its children, but has
            // no rows to write it to.
            String newDseq = prefix == null ? Integer.toString(index++) : prefix + "-" + index++;
            node.updateField("dseq", newDseq);
            number(node.children, newDseq);
        }
    }

    private int minShowSeq() {
        int min = Integer.MAX_VALUE;
        for (DynamicObject row : defaultData) {
            // Every row must carry a showseq.
            min = Math.min(min, row.getInt("showseq"));
        }
        for (DynamicObject row : otherCurrencyData) {
            min = Math.min(min, row.getInt("showseq"));
        }
        for (DseqTreeNode child : children) {
            min = Math.min(min, child.minShowSeq());
        }
        return min;
    }
}
