// Stand-in for the host platform's tree control: the root node it shows.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private TreeNode rootNode;
    private final java.util.List<kd.bos.form.control.events.TreeNodeClickListener> clickListeners = new java.util.ArrayList<>();

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in helper: the user clicks the node with the id; the listeners get the click. */
    public void treeNodeClick(String nodeId) {
        kd.bos.form.control.events.TreeNodeEvent evt = new kd.bos.form.control.events.TreeNodeEvent(this, nodeId);
        for (kd.bos.form.control.events.TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(evt);
        }
    }

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    /** Shows the tree below the root node. */
    public void addNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    private final java.util.Set<String> expandedNodes = new java.util.LinkedHashSet<>();

    /** Opens the node with the id. */
    public void expand(String nodeId) {
        expandedNodes.add(nodeId);
    }

    /** Stand-in helper: the ids of the nodes opened. */
    public java.util.Set<String> getExpandedNodes() {
        return expandedNodes;
    }

    /** Stand-in helper: the root node shown. */
    public TreeNode getRootNode() {
        return rootNode;
    }

    private final java.util.List<kd.bos.form.control.events.TreeNodeCheckListener> checkListeners = new java.util.ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Stand-in helper: the user checks (or unchecks) the node; the tree applies it, then the listeners get it. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            treeState.check(nodeId);
        } else {
            treeState.uncheck(nodeId);
        }
        kd.bos.form.control.events.TreeNodeEvent evt = new kd.bos.form.control.events.TreeNodeEvent(this, nodeId);
        for (kd.bos.form.control.events.TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(evt);
        }
    }

    public void checkNode(TreeNode node) {
        treeState.check(node.getId());
    }

    public void checkNodes(java.util.List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checkNode(node);
        }
    }

    public void uncheckNode(String nodeId) {
        treeState.uncheck(nodeId);
    }

    public void uncheckNodes(java.util.List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            uncheckNode(nodeId);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The client state of the tree: the ids of the checked nodes, in the order checked. */
    public static class TreeState implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final java.util.List<String> checkedNodeIds = new java.util.ArrayList<>();

        public java.util.List<String> getCheckedNodeIds() {
            return new java.util.ArrayList<>(checkedNodeIds);
        }

        void check(String nodeId) {
            if (!checkedNodeIds.contains(nodeId)) {
                checkedNodeIds.add(nodeId);
            }
        }

        void uncheck(String nodeId) {
            checkedNodeIds.remove(nodeId);
        }
    }
}
