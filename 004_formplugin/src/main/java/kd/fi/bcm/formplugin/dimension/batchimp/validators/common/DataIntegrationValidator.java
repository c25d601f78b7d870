/*
 * Blocks structural changes to a member that has cube data. When the row's parent has no persisted
 * children yet, the parent must have no OLAP data. An existing member changed to label storage, or
 * moved to a parent with a different number, must also have none. Every OLAP lookup goes through
 * checkMemberHasOlapData, which keeps one result per member number for the life of this validator
 * instance.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 数据完整性校验
 *
 */
public class DataIntegrationValidator extends AbstractDimensionImportValidator {

    /**
     * Keyed only by member number, not by model or dimension, so a stored answer is reused for
     * that number whatever model and dimension are passed later. Entries are never removed.
     */
    private Map<String, Boolean> olapDataMap = Maps.newConcurrentMap();

    @Override
    public int getWeight() {
        return 5;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        DimensionImportContext importContext = ImportContextHolder.getImportContext();
        String modelNum = importContext.getImportModel().getString("number");
        String dimNum = importContext.getImportDimension().getString("number");
        if (parent.isPresent()) {
            // 父成员原本没有子成员时，校验父成员是否有数据
            boolean isHadChild = !PersistProxy.instance.listChildMembers(parent.get().getLong("id")).isEmpty();
            if (!isHadChild) {
                String parentNumber = ImportHelper.getNumber(parent.get());
                if (checkMemberHasOlapData(modelNum, dimNum, parentNumber)) {
                    return Optional.of(ImportMsgUtils.leafNodeAndHasOlapData());
                }
            }
        }
        // 已存在成员时校验
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        if (existingDy.isPresent()) {
            String newStorageType = ImportHelper.getImportBillProp(bill, "storagetype").toString();
            String oldStorageType = existingDy.get().getString("storagetype");
            // 如果存储方式没有变，不需要校验
            if (!newStorageType.equals(oldStorageType)) {
                // Only a change into label storage is checked; changes between other storage types
                // pass here.
                if (StorageTypeEnum.LABEL.index.equals(newStorageType)) {
                    // 更新为标签时，校验是否有业务数据
                    if (checkMemberHasOlapData(modelNum, dimNum, bill.getData().getString("number"))) {
                        return Optional.of(ImportMsgUtils.prohibitSetLabelWhenHasData());
                    }
                }
            }
        }
        // 父成员更换时 校验该成员是否有数据
        if (parent.isPresent() && existingDy.isPresent()) {
            long oldParentId = ImportHelper.getBaseDataIdCompatible(existingDy.get(), "parent");
            // The old parent id is read from the existing record; if that id no longer resolves to
            // a member, the parent-change check is skipped.
            DynamicObject oldParentDy = PersistProxy.instance.getById(oldParentId, false);
            if (Objects.nonNull(oldParentDy)) {
                String oldParentNum = ImportHelper.getNumber(oldParentDy);
                String newParentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString();
                // Parents are compared by number; e.g. old parent P1 and an imported parent.number
                // of P2 trigger the OLAP check on the member itself.
                if (!oldParentNum.equals(newParentNum)) {
                    // 如果新旧父不一致，校验该成员是否有业务数据
                    if (checkMemberHasOlapData(modelNum, dimNum, bill.getData().getString("number"))) {
                        return Optional.of(ImportMsgUtils.prohibitChangeParentWhenHasData());
                    }
                }
            }
        }
        return Optional.empty();
    }

    private boolean checkMemberHasOlapData(String modelNum, String dimNum, String number) {
        // The first call for a number queries OlapServiceHelper with a one-element list; later
        // calls return the stored answer.
        if (!olapDataMap.containsKey(number)) {
            olapDataMap.put(number,
                    OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), dimNum));
        }
        return olapDataMap.get(number);
    }

}
