package kd.fi.bcm.common.enums;

/**
 * The preset business change types of an org (the numbers of the preset change type members): the
 * add kinds, then the disposal kinds.
 */
public enum OrgBizChangeTypeEnum {

    /**
     * Values are preset member numbers. Keep the add kinds declared before the disposal kinds,
     * since values() and ordinal() follow declaration order.
     */
    initNewlyAdded("InitAdd"), // 系统上线初始化新增
    mergerNewlyAdded("MergerAdd"), // 非同一控制下企业合并新增
    sameControlNewlyAdded("SameCtrlAdd"), // 同一控制下企业合并新增
    liquidationNewlyAdded("LiqReAdd"), // 清算后重新回购新增
    newAdd("NewAdd"), // 新增
    newSetMergeEnable("NewMergeEnable"), // 新设合并变更启用
    liquidationDisposal("LiqDisposal"), // 清算处置
    sameControlDisposal("SameCtrlDisposal"), // 同一控制下处置
    newSetMergeDisable("NewMergeDisable"); // 新设合并变更停用

    private final String value;

    OrgBizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
