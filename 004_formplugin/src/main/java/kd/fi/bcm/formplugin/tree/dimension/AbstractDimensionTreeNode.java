package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * A dimension member as a tree node: id and shown name.
 */
public class AbstractDimensionTreeNode extends AbstractTreeNode<Object> {

    /**
     * No number and no storage type are given.
     */
    public AbstractDimensionTreeNode(String id, String name) {
        this(id, name, null, null);
    }

    /** The member number and storage type are not kept. */
    public AbstractDimensionTreeNode(String id, String name, String number, String storageType) {
        super(id, name);
    }

    /**
     * Appends to the children that getChildren returns. There is no duplicate check here.
     */
    public void addChild(ITreeNode<Object> child) {
        getChildren().add(child);
    }
}
