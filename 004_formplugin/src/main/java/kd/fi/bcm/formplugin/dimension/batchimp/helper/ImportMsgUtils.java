/*
 * Builds the user-facing error texts of the dimension batch import, one method per error. Each
 * method loads a Chinese default text through ResManager.loadKDString under its own resource key
 * in the PROJECT resources, so a translation can replace it. The methods keep no state and can be
 * called in any order. Two of them take a value that is filled into a %s placeholder.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * The error texts of the dimension batch import validators.
 */
public final class ImportMsgUtils {

    /**
     * The resource project that every key here is looked up in; changing it moves all of these
     * texts to another resource set.
     */
    private static final String PROJECT = "fi-bcm-formplugin";

    private ImportMsgUtils() {
    }

    /**
     * The error for importing an associated storage member while parameter CM043 is not enabled.
     */
    public static String paramNoOpenOfCM043() {
        return ResManager.loadKDString("参数CM043未启用，不能导入关联存储成员。", "ImportMsgUtils_paramNoOpenOfCM043", PROJECT);
    }

    public static String onlyDynamicMemInput() {
        return ResManager.loadKDString("只有动态计算成员可以设置关联存储成员。", "ImportMsgUtils_onlyDynamicMemInput", PROJECT);
    }

    /**
     * One text covers two cases: the associated storage member is missing, or it is not a storage
     * member below the current one.
     */
    public static String notExistOfAssoMem() {
        return ResManager.loadKDString("关联存储成员不存在，或不是当前成员的下级存储成员。", "ImportMsgUtils_notExistOfAssoMem", PROJECT);
    }

    public static String notExistEnumOfMem() {
        return ResManager.loadKDString("成员的枚举项不存在。", "ImportMsgUtils_notExistEnumOfMem", PROJECT);
    }

    /**
     * For when associated storage members exist but none of them has a matching data type.
     */
    public static String notExistSuitOfAssoMem() {
        return ResManager.loadKDString("不存在数据类型匹配的关联存储成员。", "ImportMsgUtils_notExistSuitOfAssoMem", PROJECT);
    }

    public static String noPermitToChangeStoreType() {
        return ResManager.loadKDString("成员存在共享成员，不能修改为从不共享。", "ImportMsgUtils_noPermitToChangeStoreType", PROJECT);
    }

    /**
     * Same Chinese text as importInvalidEnumItemValue but under a different key, so the two can be
     * translated apart.
     */
    public static String enumTypeError() {
        return ResManager.loadKDString("数据类型为枚举时，枚举项不能为空。", "ImportMsgUtils_enumTypeError", PROJECT);
    }

    /**
     * A member of data type date may only have an empty or non-summarizing aggregation.
     */
    public static String dateTypeError() {
        return ResManager.loadKDString("数据类型为日期时，汇总方式只能为空或不汇总。", "ImportMsgUtils_dateTypeError", PROJECT);
    }

    /**
     * Organization members accept only new and override imports.
     */
    public static String orgOnlySupportNewAndOverride() {
        return ResManager.loadKDString("组织成员只支持新增和覆盖导入。", "ImportMsgUtils_orgOnlySupportNewAndOverride", PROJECT);
    }

    public static String rootNodeNotSupportOverrideImport() {
        return ResManager.loadKDString("根节点不支持覆盖导入。", "ImportMsgUtils_rootNodeNotSupportOverrideImport", PROJECT);
    }

    public static String curDimensionNotSupportShareMem() {
        return ResManager.loadKDString("当前维度不支持导入共享成员。", "ImportMsgUtils_curDimensionNotSupportShareMem", PROJECT);
    }

    /**
     * Ordinary members of the intercompany dimension must not be dynamic calculation members.
     */
    public static String leafNodeShouldNotDynamic() {
        return ResManager.loadKDString("内部往来维度的普通成员不能为动态计算。", "ImportMsgUtils_leafNodeShouldNotDynamic", PROJECT);
    }

    /**
     * ICOEntity appears literally in the text, so a translation has to keep it.
     */
    public static String iCOCheck() {
        return ResManager.loadKDString("上级成员只能为ICOEntity。", "ImportMsgUtils_iCOCheck", PROJECT);
    }

    public static String iCOParentCheck() {
        return ResManager.loadKDString("已存在成员不能修改上级。", "ImportMsgUtils_iCOParentCheck", PROJECT);
    }

    /**
     * Refused because the parent is a detail member that already holds data, so it cannot get
     * children.
     */
    public static String leafNodeAndHasOlapData() {
        return ResManager.loadKDString("上级成员是有数据的明细成员，不能新增下级。", "ImportMsgUtils_leafNodeAndHasOlapData", PROJECT);
    }

    public static String prohibitSetLabelWhenHasData() {
        return ResManager.loadKDString("成员已有数据，不能修改为标签。", "ImportMsgUtils_prohibitSetLabelWhenHasData", PROJECT);
    }

    public static String prohibitChangeParentWhenHasData() {
        return ResManager.loadKDString("成员已有数据，不能修改上级。", "ImportMsgUtils_prohibitChangeParentWhenHasData", PROJECT);
    }

    /**
     * The enum name replaces %s, so for enumName "Red" the text reads 枚举项Red不存在。
     */
    public static String invalidEnumError(String enumName) {
        return ResManager.loadKDString("枚举项%s不存在。", "ImportMsgUtils_invalidEnumError", PROJECT, enumName);
    }

    /**
     * A long number must have two or three segments joined by "!": root!member or
     * root!parent!member.
     */
    public static String longnumberFormatIllegal() {
        return ResManager.loadKDString("长编码格式不正确，只能为“根成员!成员”或“根成员!上级成员!成员”。", "ImportMsgUtils_longnumberFormatIllegal", PROJECT);
    }

    /**
     * The last segment must equal the member's number; the next text checks the segment before it
     * against the parent's number.
     */
    public static String longnumberOfNumFormatIllegal() {
        return ResManager.loadKDString("长编码的最后一段必须是成员编码。", "ImportMsgUtils_longnumberOfNumFormatIllegal", PROJECT);
    }

    public static String longnumberOfParNumFormatIllegal() {
        return ResManager.loadKDString("长编码的倒数第二段必须是上级成员编码。", "ImportMsgUtils_longnumberOfParNumFormatIllegal", PROJECT);
    }

    /**
     * For a number that is longer than the entity's number field allows.
     */
    public static String tooLongOfNumber() {
        return ResManager.loadKDString("编码超出长度限制。", "ImportMsgUtils_tooLongOfNumber", PROJECT);
    }

    /**
     * Direct data members must have storage type store, data type non-currency (next method) and a
     * group type (the method after that).
     */
    public static String bizStoreTypeFormatIllegal() {
        return ResManager.loadKDString("直接数据成员的存储类型只能为存储。", "ImportMsgUtils_bizStoreTypeFormatIllegal", PROJECT);
    }

    public static String bizDatatypeFormatIllegal() {
        return ResManager.loadKDString("直接数据成员的数据类型只能为非货币。", "ImportMsgUtils_bizDatatypeFormatIllegal", PROJECT);
    }

    public static String groupTypeIllegal() {
        return ResManager.loadKDString("直接数据成员必须指定分组类型。", "ImportMsgUtils_groupTypeIllegal", PROJECT);
    }

    /**
     * Field members may only be share members.
     */
    public static String fieldStoreTypeFormatIllegal() {
        return ResManager.loadKDString("字段成员的存储类型只能为共享。", "ImportMsgUtils_fieldStoreTypeFormatIllegal", PROJECT);
    }

    public static String importInvalidPermClass() {
        return ResManager.loadKDString("权限级次不存在。", "ImportMsgUtils_importInvalidPermClass", PROJECT);
    }

    public static String importInvalidEnumItem() {
        return ResManager.loadKDString("枚举项不存在。", "ImportMsgUtils_importInvalidEnumItem", PROJECT);
    }

    public static String importInvalidEnumItemValue() {
        return ResManager.loadKDString("数据类型为枚举时，枚举项不能为空。", "ImportMsgUtils_importInvalidEnumItemValue", PROJECT);
    }

    /**
     * This text and the next both report that no mapped field is left; this one is for the parent
     * of a share member.
     */
    public static String importOverstepMaxLimitOfShare() {
        return ResManager.loadKDString("共享成员的上级映射字段已达上限。", "ImportMsgUtils_importOverstepMaxLimitOfShare", PROJECT);
    }

    public static String importOverstepMaxLimit() {
        return ResManager.loadKDString("映射字段已达上限。", "ImportMsgUtils_importOverstepMaxLimit", PROJECT);
    }

    /**
     * A member that already has data may not change its data type.
     */
    public static String importInvalidDatatype() {
        return ResManager.loadKDString("成员已有数据，不能修改数据类型。", "ImportMsgUtils_importInvalidDatatype", PROJECT);
    }

    /**
     * The parent's group type has no field left that the member could map to.
     */
    public static String fieldNameIsNull() {
        return ResManager.loadKDString("上级的分组类型没有可映射的字段。", "ImportMsgUtils_fieldNameIsNull", PROJECT);
    }

    public static String haveDataOfExtMember() {
        return ResManager.loadKDString("成员已有数据，不能修改关联维度成员。", "ImportMsgUtils_haveDataOfExtMember", PROJECT);
    }

    /**
     * Associated dimension and associated member must be filled in together.
     */
    public static String notNullAssoMem() {
        return ResManager.loadKDString("关联维度和关联成员必须同时填写。", "ImportMsgUtils_notNullAssoMem", PROJECT);
    }

    public static String notExtAssoDim() {
        return ResManager.loadKDString("关联维度不存在。", "ImportMsgUtils_notExtAssoDim", PROJECT);
    }

    public static String notAllowedAssoDim() {
        return ResManager.loadKDString("该维度不能作为关联维度。", "ImportMsgUtils_notAllowedAssoDim", PROJECT);
    }

    /**
     * An associated property value must be written as property:value.
     */
    public static String formatErrorOfDpro() {
        return ResManager.loadKDString("关联属性值格式不正确，应为“属性:属性值”。", "ImportMsgUtils_formatErrorOfDpro", PROJECT);
    }

    public static String notExistDpro() {
        return ResManager.loadKDString("关联维度的属性不存在。", "ImportMsgUtils_notExistDpro", PROJECT);
    }

    public static String notExistDproValue() {
        return ResManager.loadKDString("关联维度的属性值不存在。", "ImportMsgUtils_notExistDproValue", PROJECT);
    }

    public static String notExistMemberOfAssoMem() {
        return ResManager.loadKDString("关联成员不存在。", "ImportMsgUtils_notExistMemberOfAssoMem", PROJECT);
    }

    /**
     * When the member already exists, its name change record must not be empty.
     */
    public static String namechangerdShouldNotNull() {
        return ResManager.loadKDString("成员已存在时，名称变更记录不能为空。", "ImportMsgUtils_namechangerdShouldNotNull", PROJECT);
    }

    /**
     * Every record except the last one needs an end date.
     */
    public static String orgChangeRdFormatError() {
        return ResManager.loadKDString("格式不正确，除最后一条外每条记录都需要结束日期。", "ImportMsgUtils_orgChangeRdFormatError", PROJECT);
    }

    /**
     * Change record dates must follow yyyy-MM-dd; this text is for currency records, and later
     * ones cover business and name records.
     */
    public static String orgChangeRecordCurrDateFormatInputError() {
        return ResManager.loadKDString("币种变更记录的日期格式不正确，应为yyyy-MM-dd。", "ImportMsgUtils_orgChangeRecordCurrDateFormatInputError", PROJECT);
    }

    /**
     * Two neighbouring currency change records must not have the same currency.
     */
    public static String orgChangeRecordCurrDiffInputError() {
        return ResManager.loadKDString("币种变更记录相邻两条的币种不能相同。", "ImportMsgUtils_orgChangeRecordCurrDiffInputError", PROJECT);
    }

    public static String orgChangeRecordDateInputError() {
        return ResManager.loadKDString("业务变更记录的日期不能早于前一个日期。", "ImportMsgUtils_orgChangeRecordDateInputError", PROJECT);
    }

    public static String orgChangeRecordDateInputFormatError() {
        return ResManager.loadKDString("业务变更记录的日期格式不正确，应为yyyy-MM-dd。", "ImportMsgUtils_orgChangeRecordDateInputFormatError", PROJECT);
    }

    /**
     * The last name change record must carry the member's current name; notConsistOfCurrency asks
     * the same of the currency.
     */
    public static String orgChangeRecordNameConsistInputError() {
        return ResManager.loadKDString("名称变更记录最后一条的名称必须与成员名称一致。", "ImportMsgUtils_orgChangeRecordNameConsistInputError", PROJECT);
    }

    public static String orgChangeRecordNameDateFormatInputError() {
        return ResManager.loadKDString("名称变更记录的日期格式不正确，应为yyyy-MM-dd。", "ImportMsgUtils_orgChangeRecordNameDateFormatInputError", PROJECT);
    }

    public static String orgChangeRecordNameDateInputError() {
        return ResManager.loadKDString("名称变更记录的日期不能早于前一个日期。", "ImportMsgUtils_orgChangeRecordNameDateInputError", PROJECT);
    }

    public static String orgChangeRecordNameInputError() {
        return ResManager.loadKDString("名称变更记录的名称不能为空。", "ImportMsgUtils_orgChangeRecordNameInputError", PROJECT);
    }

    public static String orgCurrencyChangeRDEmpty() {
        return ResManager.loadKDString("币种变更记录的币种不能为空。", "ImportMsgUtils_orgCurrencyChangeRDEmpty", PROJECT);
    }

    public static String notConsistOfCurrency() {
        return ResManager.loadKDString("币种变更记录最后一条的币种必须与成员币种一致。", "ImportMsgUtils_notConsistOfCurrency", PROJECT);
    }

    public static String currChangeRecordInputDateError() {
        return ResManager.loadKDString("币种变更记录的日期不能早于前一个日期。", "ImportMsgUtils_currChangeRecordInputDateError", PROJECT);
    }

    /**
     * Unlike the others, this text has no subject and starts with 的, so it only reads as a
     * sentence after another text.
     */
    public static String dateBigThanModelOpenDate() {
        return ResManager.loadKDString("的首个日期不能早于体系的开始日期", "ImportMsgUtils_dateBigThanModelOpenDate", PROJECT);
    }

    /**
     * The change type replaces %s.
     */
    public static String bizChangeTypeNotExist(String changeType) {
        return ResManager.loadKDString("业务变更类型%s不存在。", "ImportMsgUtils_bizChangeTypeNotExist", PROJECT, changeType);
    }
}
