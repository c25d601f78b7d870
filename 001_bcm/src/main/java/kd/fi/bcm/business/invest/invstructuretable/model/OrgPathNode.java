package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * An org on the path of an investment structure.
 */
public class OrgPathNode {

    /** The path of no org. */
    public static final OrgPathNode emptyOrgPathNode = new OrgPathNode();

    /** The org's occurrences in the tree and all orgs above them. */
    private final Set<IDNumberTreeNode> pathOrgs = new LinkedHashSet<>();

    /**
     * Adds the org and all orgs above it in the tree to the set, and returns the set.
     */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> parents) {
        // Starts at the org itself and stops above the root; the set ignores repeats, so shared
        // ancestors appear once.
        for (IDNumberTreeNode node = orgNode; node != null; node = node.getParent()) {
            parents.add(node);
        }
        return parents;
    }

    /**
     * Adds one occurrence of the org, with the orgs above it, to this path.
     */
    public void mergeOrgNode(IDNumberTreeNode orgNode) {
        // The linked set keeps the order in which orgs were first added.
        initParentOrgsStatic(orgNode, pathOrgs);
    }
}
