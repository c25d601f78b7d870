package kd.fi.bcm.business.allinone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeControlTaskNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The directed graph of a whole-tree consolidation: one task node per org number below (and with)
 * the start org, its refs being the places of that number in the tree (a shared org has several),
 * each ref knowing its parent's task node and its children's. A parent's task can run once all its
 * children's have finished.
 */
public class MergeOrgOrientGraphBuilder {

    private final ExecuteContext ctx;
    private final Long orgId;
    /**
     * Keyed by org number, so every place of a shared org folds into one task node.
     */
    private final Map<String, MergeControlTaskNode> nodes = new HashMap<>(16);

    public MergeOrgOrientGraphBuilder(ExecuteContext ctx, Long orgId) {
        this.ctx = ctx;
        this.orgId = orgId;
    }

    /**
     * The task node of the start org, and the task nodes that can run first: those of the leaves.
     */
    public Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> getOrgOrientGraph() {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), orgId);
        // The start org is level 1 and each child is one more. The level is a byte, so past depth
        // 127 it wraps to -128.
        MergeControlTaskNode head = addNode(org, null, (byte) 1);
        Set<MergeControlTaskNode> leaves = new HashSet<>(16);
        // Runs only once the whole tree has been built, so every ref is known.
        for (MergeControlTaskNode node : nodes.values()) {
            boolean leaf = true;
            for (MergeControlTaskNode.ExecuteOrgNode ref : node.getRef()) {
                // A node is a leaf only if none of its places has children, since a shared org may
                // be a leaf in one place and a parent in another.
                if (ref.getChilds() != null) {
                    leaf = false;
                }
            }
            if (leaf) {
                leaves.add(node);
            }
        }
        return Pair.onePair(head, leaves);
    }

    private MergeControlTaskNode addNode(IDNumberTreeNode org, MergeControlTaskNode parent, byte level) {
        MergeControlTaskNode node = nodes.computeIfAbsent(org.getNumber(), MergeControlTaskNode::new);
        // Overwritten on each visit, so a shared org keeps the level of the place visited last.
        node.setLevel(level);
        List<IDNumberTreeNode> children = org.getChildren();
        MergeControlTaskNode[] childs = null;
        // A childless place keeps childs null, which is what the leaf test checks.
        if (!children.isEmpty()) {
            childs = new MergeControlTaskNode[children.size()];
            for (int i = 0; i < childs.length; i++) {
                childs[i] = addNode(children.get(i), node, (byte) (level + 1));
            }
        }
        // The ref is added after the children are built, so child nodes exist before their
        // parent's ref points at them.
        node.addRef(org.getId(), parent, childs);
        return node;
    }
}
