package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * An org on the path of an investment structure.
 */
public class OrgPathNode {

    /**
     * Adds the org and all orgs above it in the tree to the set, and returns the set.
     */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> parents) {
        for (IDNumberTreeNode node = orgNode; node != null; node = node.getParent()) {
            parents.add(node);
        }
        return parents;
    }
}
