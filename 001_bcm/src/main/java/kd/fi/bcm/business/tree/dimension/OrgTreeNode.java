package kd.fi.bcm.business.tree.dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an org tree: the org's id (as text) and name, and its child orgs.
 */
public class OrgTreeNode {

    private final String id;
    private final String name;
    private final List<OrgTreeNode> children = new ArrayList<>(4);

    public OrgTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<OrgTreeNode> getChildren() {
        return children;
    }

    /**
     * The node with the id in this subtree, looking at most depth levels below this node (0 checks
     * only this node); null when there is none.
     */
    public OrgTreeNode getTreeNode(String id, int depth) {
        // The comparison uses this node's id, so that id must not be null; a null argument matches
        // nothing.
        if (this.id.equals(id)) {
            return this;
        }
        // Depth 1 checks this node and its children but not its grandchildren. The depth shrinks
        // by one per level.
        if (depth > 0) {
            for (OrgTreeNode child : children) {
                OrgTreeNode node = child.getTreeNode(id, depth - 1);
                // Children are searched in order, and the first match wins.
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
}
