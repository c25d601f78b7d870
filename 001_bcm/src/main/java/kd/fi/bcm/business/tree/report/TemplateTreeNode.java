package kd.fi.bcm.business.tree.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A node of a template tree: a template catalog or a report template, with its number.
 */
public class TemplateTreeNode extends AbstractTreeNode<DynamicObject> {

    private String number;

    private boolean catalog;

    /**
     * With this constructor, number is null and the node counts as a template (catalog false).
     */
    public TemplateTreeNode(String id, String name) {
        super(id, name);
    }

    public TemplateTreeNode(String id, String name, String number, boolean catalog) {
        super(id, name);
        this.number = number;
        this.catalog = catalog;
    }

    public String getNumber() {
        return number;
    }

    /** Whether the node is a catalog (true) or a template (false). */
    public boolean isCatalog() {
        return catalog;
    }
}
