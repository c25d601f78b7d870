package kd.fi.bcm.business.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * A tree of ITreeNode shown on a tree control.
 */
public class TreeModel<T extends ITreeNode<?>> {

    private final T root;

    public TreeModel(T root) {
        this.root = root;
    }

    /**
     * Shows the tree on the control: one TreeNode per node (id, parent id, name), opened nodes
     * expanded; returns the root TreeNode.
     */
    public TreeNode buildEntryTree(TreeView tree) {
        TreeNode rootNode = toTreeNode(root, null, tree);
        // Only the root is added; its children come inside it.
        tree.addNode(rootNode);
        return rootNode;
    }

    /**
     * The walk is recursive and depth-first. Each TreeNode takes its parent's id, and the root
     * takes null.
     */
    private static TreeNode toTreeNode(ITreeNode<?> node, String parentId, TreeView tree) {
        TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
        if (node.isOpened()) {
            treeNode.setIsOpened(true);
            // An opened node is both flagged on the TreeNode and expanded on the control by its
            // id.
            tree.expand(node.getId());
        }
        // A null children list is treated as a leaf.
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                treeNode.addChild(toTreeNode(child, node.getId(), tree));
            }
        }
        return treeNode;
    }
}
