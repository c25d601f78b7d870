/*
 * Adds organization checks after the parent validator's member checks. A row that is not yet
 * stored must carry at least one name change record. An org flagged inner or outer needs the
 * ICEntity or ICOEntity node in the model's intercompany tree. Each failing rule adds its own
 * message, so one row can collect several.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Besides the member checks: a new org brings its first name record, and an inner (outer) org
 * needs the model's ICEntity (ICOEntity) node to hang its intercompany member under.
 */
public class EntityMemberSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject org = extended.getDataEntity();
            // New means no stored row of this entity has the row's id, so an edited row may come
            // without name change records.
            boolean isNew = !QueryServiceHelper.exists(getEntityKey(), new QFilter[]{new QFilter("id", "=", org.getLong("id"))});
            if (isNew && org.getDynamicObjectCollection("namechangerds").isEmpty()) {
                addErrorMessage(extended, ResManager.loadKDString("请录入名称变更记录。", "EntityMemberSaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
            }
            checkICRoot(extended, org.getBoolean("isinnerorg"), "ICEntity");
            checkICRoot(extended, org.getBoolean("isouterorg"), "ICOEntity");
        }
    }

    private void checkICRoot(ExtendedDataEntity extended, boolean needed, String rootNumber) {
        // The root is looked up only when the flag is set, within the model the org refers to.
        if (needed && !QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{
            new QFilter("model", "=", extended.getDataEntity().getLong("model.id")), new QFilter("number", "=", rootNumber)})) {
            addErrorMessage(extended, String.format(ResManager.loadKDString("往来单位维度缺少成员%s。",
                "EntityMemberSaveValidator_1", "fi-bcm-opplugin", new Object[0]), rootNumber));
        }
    }
}
