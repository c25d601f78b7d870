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
}
