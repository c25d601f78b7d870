/*
 * Checks one imported row for an internal-transaction entity dimension member and returns the
 * first error message, or empty when the row passes. Only the summary members may use dynamic
 * storage. A member not yet stored must sit under ICOEntity unless the model's isEntAllowImpHier
 * parameter allows a hierarchy. A member already stored must keep its current parent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.icentity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.compress.utils.Sets;

public class IcTransactionDuplicateValidator extends AbstractDimensionImportValidator {

    /**
     * Member numbers that are allowed dynamic storage; a row with any other number and storagetype
     * equal to the dynamic index is rejected before the parent checks run.
     */
    private static final Set<String> IC_TOTAL = Sets.newHashSet("ICEntity", "ICOEntity", "ICTotal");

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        // 内部交易维度普通成员不能为动态存储
        if (!IC_TOTAL.contains(billData.get("number")) && StorageTypeEnum.DYNAMIC.index.equals(billData.get("storagetype"))) {
            return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
        }
        // Whether the row's member already exists decides which parent rule applies: the ICOEntity
        // rule for new members, the unchanged-parent rule for existing ones.
        Optional<DynamicObject> existingMember = RowDataExtUtil.getExistingRecord(bill);
        if (!existingMember.isPresent()) {
            // 如果该公司企业不允许引入层级结构，则上级成员只能为ICOEntity
            if (!ConfigServiceHelper.getBoolParam(ImportContextHolder.getModelId(), "isEntAllowImpHier") && !"ICOEntity".equals(((JSONObject) billData.get("parent")).get("number"))) {
                return Optional.of(ImportMsgUtils.iCOCheck());
            }
        } else {
            String newParentNumber = (String) ((JSONObject) billData.get("parent")).get("number");
            // 如果该成员的新上级和旧上级不一致，无法更改上级
            if (existingMember.isPresent() && !newParentNumber.equals(existingMember.get().get("parent.number"))) {
                return Optional.of(ImportMsgUtils.iCOParentCheck());
            }
        }
        return Optional.empty();
    }
}
