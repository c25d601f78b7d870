// Stand-in for the host platform's tree node: an id, its parent's id, a text and the child nodes.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** A disabled node cannot be picked. */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** The child nodes, null while the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    private boolean isOpened;
    private boolean expend;

    /** Whether the node shows opened. */
    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    /** Whether the node shows its children. */
    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isExpend() {
        return expend;
    }

    /** Visits this node and its descendants down to the depth (this node is depth 1), parents first. */
    public void iterate(int depth, java.util.function.Consumer<TreeNode> consumer) {
        if (depth < 1) {
            return;
        }
        consumer.accept(this);
        if (children != null) {
            for (TreeNode child : children) {
                child.iterate(depth - 1, consumer);
            }
        }
    }
}
