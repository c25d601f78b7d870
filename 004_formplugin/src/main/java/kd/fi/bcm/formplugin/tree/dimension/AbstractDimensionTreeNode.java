package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * A dimension member as a tree node: id, shown name, member number and storage type.
 */
public class AbstractDimensionTreeNode extends AbstractTreeNode<Object> {

    private final String number;
    private final String storageType;

    public AbstractDimensionTreeNode(String id, String name) {
        this(id, name, null, null);
    }

    public AbstractDimensionTreeNode(String id, String name, String number, String storageType) {
        super(id, name);
        this.number = number;
        this.storageType = storageType;
    }

    public void addChild(ITreeNode<Object> child) {
        getChildren().add(child);
    }
}
