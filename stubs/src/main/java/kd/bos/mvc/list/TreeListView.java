// Stand-in for the host platform's tree beside a list: its root node, the node the user is on and the listeners of node clicks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeListView {

    private final TreeNode root = new TreeNode("", "0", "");
    private final TreeListModel treeModel = new TreeListModel();
    private final List<TreeNodeClickListener> listeners = new ArrayList<TreeNodeClickListener>();

    public TreeListView() {
        treeModel.setCurrentNodeId(root.getId());
    }

    public TreeNode getRoot() {
        return root;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    /** Stand-in helper: the user clicks the node; it becomes the current node and the listeners are told. */
    public void clickNode(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : listeners) {
            listener.treeNodeClick(evt);
        }
    }
}
