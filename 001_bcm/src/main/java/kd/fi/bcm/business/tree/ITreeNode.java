package kd.fi.bcm.business.tree;

import java.util.List;

/**
 * A node of a tree shown in a form's tree view: its id, name, parent, children and whether it
 * shows opened.
 *
 * @param <T> what the node's data comes from
 */
public interface ITreeNode<T> {

    String getId();

    String getName();

    ITreeNode<T> getParent();

    void setParent(ITreeNode<T> parent);

    /**
     * This is the live list of children.
     */
    List<ITreeNode<T>> getChildren();

    /** Adds the nodes as the last children of this node. */
    void addAllChild(List<ITreeNode<T>> children);

    boolean isOpened();

    /**
     * TreeModel reads this flag to expand the node on the control.
     */
    void SetIsOpened(boolean opened);
}
