package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 * Save of a dimension's tree members: getModelType() names the member entity, getTreeModelType()
 * the tree entity that is saved.
 */
public abstract class DimensionMemberSaveOp extends AbstractBcmBaseOpServicePlugin {

    /**
     * Entity of the member row created for a new node that has none.
     */
    public abstract String getModelType();

    /**
     * Tree entity used both to test whether a node is stored and to load its parent.
     */
    public abstract String getTreeModelType();

    /**
     * A new node (not stored yet) gets its place under its parent: long number parent!number,
     * level one below, a leaf; a parent that was a leaf is one no more. A node without member
     * gets its member row.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject node : e.getDataEntities()) {
            // Only nodes not stored yet are placed, so saving an existing node never recomputes
            // its longnumber, level or leaf flag.
            if (QueryServiceHelper.exists(getTreeModelType(), new QFilter[]{new QFilter("id", "=", node.getLong("id"))})) {
                continue;
            }
            long parentId = node.getLong("parent.id");
            // A parent id of 0 means a root, and the node keeps the longnumber and level it
            // already has.
            DynamicObject parent = parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, getTreeModelType());
            if (parent != null) {
                // Example: parent "Entity!G1" at level 2 with node B1 gives "Entity!G1!B1" at
                // level 3.
                node.set("longnumber", parent.getString("longnumber") + "!" + node.getString("number"));
                node.set("level", parent.getInt("level") + 1);
                if (parent.getBoolean("isleaf")) {
                    parent.set("isleaf", false);
                    // The parent is saved at once, separately from the nodes the operation saves.
                    SaveServiceHelper.save(new DynamicObject[]{parent});
                }
            }
            // A new node has no children yet.
            node.set("isleaf", true);
            if (node.getLong("member.id") == 0L) {
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject(getModelType());
                member.set("number", node.get("number"));
                member.set("name", node.get("name"));
                member.set("model", node.get("model"));
                member.set("dimension", node.get("dimension"));
                // The member is saved first so that it has an id the node can point to.
                SaveServiceHelper.save(new DynamicObject[]{member});
                node.set("member", member.getLong("id"));
            }
        }
    }
}
