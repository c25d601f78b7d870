/*
 * Keeps the common state of a form tree node: a fixed id and name, a parent link, the child list,
 * and the opened flag that TreeModel reads to expand a node. addAllChild sets each child's parent
 * to this node as it appends it, so both links stay in step.
 */
package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The plain tree node: id, name, parent and children.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private final String id;
    private final String name;
    private ITreeNode<T> parent;
    private final List<ITreeNode<T>> children = new ArrayList<>(16);
    private boolean opened;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Only sets the parent link; this node is not added to the parent's children.
     */
    protected AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
        this(id, name);
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    @JSONField(serialize = false)
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        // This is the live list, so a child added to it directly keeps its old parent.
        return children;
    }

    @Override
    public void addAllChild(List<ITreeNode<T>> nodes) {
        for (ITreeNode<T> node : nodes) {
            node.setParent(this);
            children.add(node);
        }
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void SetIsOpened(boolean opened) {
        this.opened = opened;
    }
}
