/*
 * Tree node for a data trace scheme that adds a number and a default flag to the id, name and
 * parent held by AbstractTreeNode.
 */
package kd.fi.bcm.formplugin.tree.datatrace;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class DataTraceSchemeTreeNode extends AbstractTreeNode {

    /**
     * 编码
     */
    private String number;

    /**
     * 是否默认
     */
    private boolean isDefault = false;

    /**
     * number stays null and isDefault stays false with this constructor.
     */
    public DataTraceSchemeTreeNode(String id, String name) {
        super(id, name);
    }

    public DataTraceSchemeTreeNode(String id, String name, ITreeNode parent) {
        super(id, name, parent);
    }

    /**
     * This constructor sets number. number stays null with the other constructors unless setNumber
     * is called.
     */
    public DataTraceSchemeTreeNode(String id, String name, String number,boolean isDefault) {
        super(id, name);
        this.number = number;
        this.isDefault = isDefault;
    }

    /**
     * Sets the parent and the default flag but leaves number null.
     */
    public DataTraceSchemeTreeNode(String id, String name, ITreeNode parent,boolean isDefault) {
        super(id, name, parent);
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }
}
