// Stand-in for the sibling library's member picker tree builder base: turns member rows into tree nodes and shows them on a tree view.
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class BaseTreeBuilder {

    private final AbstractMemberF7Parameter f7Parameter;

    protected BaseTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /** Builds the tree and shows it on the tree view. */
    public abstract void buildTree(TreeView treeView, IPageCache pageCache);

    protected TreeNode createNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }

    /** One node per row, in the rows' order. */
    protected List<TreeNode> transTreeNodes(List<Map<String, Object>> rows, boolean hasProperty) {
        List<TreeNode> nodes = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            nodes.add(transNode(row, hasProperty));
        }
        return nodes;
    }

    /** A node of the row's "id" under its "parent.id" (empty when none), showing "number name". */
    protected TreeNode transNode(Map<String, Object> nodeData, boolean hasProperty) {
        Object parentId = nodeData.get("parent.id");
        String text = nodeData.get("number") + " " + nodeData.get("name");
        return createNode(parentId == null ? "" : String.valueOf(parentId), String.valueOf(nodeData.get("id")), text);
    }
}
