/*
 * Rejects rows that the current import mode or dimension cannot take, checking rules in this
 * order: the entity dimension accepts only NEW or OVERRIDE imports, the Account root is refused
 * outside NEW mode, the ChangeType root is refused whenever the model has a change-type dimension,
 * and shared members are refused outside the dimensions in canAddShareDim. The message of the
 * first failing rule is returned.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 导入维度支持校验
 *
 */
public class SupportValidator extends AbstractDimensionImportValidator {

    /**
     * 允许新增共享成员的维度列表
     */
    private static final Set<String> canAddShareDim = Collections.unmodifiableSet(
        Sets.newHashSet("bcm_entitymembertree", "bcm_accountmembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree"));

    /**
     * 校验单个数据
     *
     * @param billData 要处理的数据
     * @return 校验结果
     */
    @Override
    public Optional<String> validate(ImportBillData billData) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        String dataNumber = billData.getData().getString("number");
        ImportOperateType importType = context.getImportType();
        // 导入实体成员的时候只支持新增、覆盖导入
        if ("bcm_entitymembertree".equals(context.getEntityName()) && ImportOperateType.NEW != importType
            && ImportOperateType.OVERRIDE != importType) {
            // Example: an entity-dimension import in any mode other than NEW or OVERRIDE fails
            // every row, whatever the row contains.
            return Optional.of(ImportMsgUtils.orgOnlySupportNewAndOverride());
        }
        // 科目不允许导入Account根节点
        if (ImportOperateType.NEW != importType && "bcm_accountmembertree".equals(context.getEntityName())
            && "Account".equals(dataNumber)) {
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        // 变动类型不允许导入ChangeType根节点
        if ("bcm_changetypemembertree".equals(context.getEntityName()) && MemberReader
            .isExistChangeTypeDimension(
                MemberReader.findModelNumberById(this.getModelId()))
            && "ChangeType".equals(dataNumber)) {
            // This rule applies in every import mode, including NEW, and reuses the root-node
            // message of the Account rule.
            return Optional.of(ImportMsgUtils.rootNodeNotSupportOverrideImport());
        }
        // The check is by entity name, so any tree not listed, e.g. bcm_audittrialmembertree,
        // cannot take shared rows.
        boolean canShare = canAddShareDim.contains(context.getEntityName());
        // 不能导入共享成员
        if (!canShare && ImportHelper.isShareType(billData.getData())) {
            return Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem());
        }

        return Optional.empty();
    }
}
