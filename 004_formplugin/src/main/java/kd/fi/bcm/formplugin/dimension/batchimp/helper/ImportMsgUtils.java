package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * The error texts of the dimension batch import validators.
 */
public final class ImportMsgUtils {

    private static final String PROJECT = "fi-bcm-formplugin";

    private ImportMsgUtils() {
    }

    public static String paramNoOpenOfCM043() {
        return ResManager.loadKDString("参数CM043未启用，不能导入关联存储成员。", "ImportMsgUtils_paramNoOpenOfCM043", PROJECT);
    }

    public static String onlyDynamicMemInput() {
        return ResManager.loadKDString("只有动态计算成员可以设置关联存储成员。", "ImportMsgUtils_onlyDynamicMemInput", PROJECT);
    }

    public static String notExistOfAssoMem() {
        return ResManager.loadKDString("关联存储成员不存在，或不是当前成员的下级存储成员。", "ImportMsgUtils_notExistOfAssoMem", PROJECT);
    }

    public static String notExistEnumOfMem() {
        return ResManager.loadKDString("成员的枚举项不存在。", "ImportMsgUtils_notExistEnumOfMem", PROJECT);
    }

    public static String notExistSuitOfAssoMem() {
        return ResManager.loadKDString("不存在数据类型匹配的关联存储成员。", "ImportMsgUtils_notExistSuitOfAssoMem", PROJECT);
    }

    public static String noPermitToChangeStoreType() {
        return ResManager.loadKDString("成员存在共享成员，不能修改为从不共享。", "ImportMsgUtils_noPermitToChangeStoreType", PROJECT);
    }

    public static String enumTypeError() {
        return ResManager.loadKDString("数据类型为枚举时，枚举项不能为空。", "ImportMsgUtils_enumTypeError", PROJECT);
    }

    public static String dateTypeError() {
        return ResManager.loadKDString("数据类型为日期时，汇总方式只能为空或不汇总。", "ImportMsgUtils_dateTypeError", PROJECT);
    }

    public static String orgOnlySupportNewAndOverride() {
        return ResManager.loadKDString("组织成员只支持新增和覆盖导入。", "ImportMsgUtils_orgOnlySupportNewAndOverride", PROJECT);
    }

    public static String rootNodeNotSupportOverrideImport() {
        return ResManager.loadKDString("根节点不支持覆盖导入。", "ImportMsgUtils_rootNodeNotSupportOverrideImport", PROJECT);
    }

    public static String curDimensionNotSupportShareMem() {
        return ResManager.loadKDString("当前维度不支持导入共享成员。", "ImportMsgUtils_curDimensionNotSupportShareMem", PROJECT);
    }

    public static String leafNodeShouldNotDynamic() {
        return ResManager.loadKDString("内部往来维度的普通成员不能为动态计算。", "ImportMsgUtils_leafNodeShouldNotDynamic", PROJECT);
    }

    public static String iCOCheck() {
        return ResManager.loadKDString("上级成员只能为ICOEntity。", "ImportMsgUtils_iCOCheck", PROJECT);
    }

    public static String iCOParentCheck() {
        return ResManager.loadKDString("已存在成员不能修改上级。", "ImportMsgUtils_iCOParentCheck", PROJECT);
    }

    public static String leafNodeAndHasOlapData() {
        return ResManager.loadKDString("上级成员是有数据的明细成员，不能新增下级。", "ImportMsgUtils_leafNodeAndHasOlapData", PROJECT);
    }

    public static String prohibitSetLabelWhenHasData() {
        return ResManager.loadKDString("成员已有数据，不能修改为标签。", "ImportMsgUtils_prohibitSetLabelWhenHasData", PROJECT);
    }

    public static String prohibitChangeParentWhenHasData() {
        return ResManager.loadKDString("成员已有数据，不能修改上级。", "ImportMsgUtils_prohibitChangeParentWhenHasData", PROJECT);
    }

    public static String invalidEnumError(String enumName) {
        return ResManager.loadKDString("枚举项%s不存在。", "ImportMsgUtils_invalidEnumError", PROJECT, enumName);
    }
}
