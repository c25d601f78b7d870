/*
 * Checks each member row before save and adds one message per broken rule: a blank number, a
 * number that another non-shared row of the same model already has, or a parent that is missing or
 * of another dimension. Subclasses run validate() first, so these messages come before their own.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * What every member save relies on: a number, unique in the model's tree (shared nodes repeat
 * the number they share), and a parent of the same dimension.
 */
public class DimensionMemberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject member = extended.getDataEntity();
            String number = member.getString("number");
            if (number == null || number.trim().isEmpty()) {
                addErrorMessage(extended, ResManager.loadKDString("编码不能为空。", "DimensionMemberSaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
                // A blank number skips the other checks, so such a row gets one message.
                continue;
            }
            // Shared rows neither trigger the clash nor count in it. For example, a new A1 beside
            // a stored non-shared A1 of the same model fails.
            if (!isShare(member) && QueryServiceHelper.query(getEntityKey(), "id,storagetype", new QFilter[]{
                    new QFilter("model", "=", member.getLong("model.id")), new QFilter("number", "=", number),
                    new QFilter("id", "!=", member.getLong("id"))}).stream().anyMatch(other -> !isShare(other))) {
                addErrorMessage(extended, String.format(ResManager.loadKDString("编码“%s”已存在。",
                    "DimensionMemberSaveValidator_1", "fi-bcm-opplugin", new Object[0]), number));
            }
            long parentId = member.getLong("parent.id");
            // Parent id 0 means no parent and passes here; the period validator demands a parent
            // on its own.
            DynamicObject parent = parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, getEntityKey());
            if (parentId != 0L && (parent == null || parent.getLong("dimension.id") != member.getLong("dimension.id"))) {
                addErrorMessage(extended, ResManager.loadKDString("上级成员不在同一维度中。", "DimensionMemberSaveValidator_2",
                    "fi-bcm-opplugin", new Object[0]));
            }
        }
    }

    private static boolean isShare(DynamicObject member) {
        // A null storagetype counts as not shared.
        return StorageTypeEnum.SHARE.getOIndex().equals(member.getString("storagetype"));
    }
}
