package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Picker of one member of a dimension: the custom parameter "entity" names the dimension's member
 * entity; the model's members fill the tree entry (one row each: memberid, number, name, isleaf and,
 * for audit trails, datasource); OK returns the current row's member to the parent.
 */
public class SingleMemberF7Plugin extends AbstractBaseFormPlugin {

    private static final String TREE_ENTRY = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String memberModel = (String) getFormCustomParam("entity");
        // Only the audit trail member entity is queried for datasource. Rows of other entities
        // have none, hence the check below.
        String fields = "id,number,name,isleaf" + ("bcm_audittrialmembertree".equals(memberModel) ? ",datasource" : "");
        // Only the model's members are loaded, ordered by "dseq", so the entry rows follow that
        // order.
        DynamicObjectCollection members = QueryServiceHelper.query(memberModel, fields,
                new QFilter[] {new QFilter("model", "=", getModelId())}, "dseq");
        for (DynamicObject member : members) {
            // One entry row per member. With no members the entry stays empty.
            int row = getModel().createNewEntryRow(TREE_ENTRY);
            DynamicObject entryRow = getModel().getEntryRowEntity(TREE_ENTRY, row);
            entryRow.set("memberid", member.getLong("id"));
            entryRow.set("number", member.getString("number"));
            entryRow.set("name", member.getString("name"));
            entryRow.set("isleaf", member.getBoolean("isleaf"));
            if (member.containsProperty("datasource")) {
                entryRow.set("datasource", member.getString("datasource"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            exitAndReturn(getModel());
        }
    }

    /** Returns the member of the tree entry's current row (its id, number and name) to the parent and closes. */
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex(TREE_ENTRY);
        DynamicObject selectedRow = iDataModel.getEntryRowEntity(TREE_ENTRY, row);
        // When there is no current row, nothing is returned to the parent.
        if (selectedRow != null) {
            ListSelectedRow member = new ListSelectedRow(selectedRow.getLong("memberid"));
            member.setNumber(selectedRow.getString("number"));
            member.setName(selectedRow.getString("name"));
            ListSelectedRowCollection returned = new ListSelectedRowCollection();
            returned.add(member);
            getView().returnDataToParent(returned);
        }
        // The form closes whether or not a member was returned.
        getView().close();
    }
}
