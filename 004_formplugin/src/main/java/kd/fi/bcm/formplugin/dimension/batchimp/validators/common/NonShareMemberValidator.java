/*
 * Rejects setting an existing member to a non-shared storage type while shared members still refer
 * to its number. Shared rows are skipped outright, and new members, which have no existing record,
 * pass.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 非共享成员校验
 *
 */
public class NonShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        String waitingUpdateStorageType = ImportHelper.getImportBillProp(bill, "storagetype").toString();
        // 非共享存储方式
        if (StorageTypeEnum.UNSHARE.getOIndex().contains(waitingUpdateStorageType)) {
            Optional<DynamicObject> existingMember = RowDataExtUtil.getExistingRecord(bill);
            if (existingMember.isPresent()) {
                List<DynamicObject> shareMembers =
                    PersistProxy.instance.listShareMembers(ImportHelper.getNumber(existingMember.get()));
                // Any shared member found by the existing member's number blocks the row, even
                // when the storage type is unchanged.
                if (!shareMembers.isEmpty()) {
                    return Optional.of(ImportMsgUtils.noPermitToChangeStoreType());
                }
            }
        }
        return Optional.empty();
    }

}
