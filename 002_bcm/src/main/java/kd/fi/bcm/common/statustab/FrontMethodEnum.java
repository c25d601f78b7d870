/*
 * Maps each front-end status tab method name string to a constant, covering initialise, reload,
 * focus, add, delete and update. getEnumByName turns a name back into its constant.
 */
package kd.fi.bcm.common.statustab;

public enum FrontMethodEnum {
    // 初始化状态页页签
    INIT_STATUS_TABS("initStatusTabs"),
    // 重新加载状态页页签
    RELOAD_STATUS_TABS("reloadStatusTabs"),
    // 聚焦指定状态页页签
    FOCUS_STATUS_TAB("focusStatusTab"),
    // 刷新之前已经显示的页签并且新增一些页签
    ADD_STATUS_TABS("addStatusTabs"),
    // 删除状态页页签
    DEL_STATUS_TABS("delStatusTabs"),
    // 更新状态页页签
    UPDATE_STATUS_TABS("updateStatusTabs");
    private final String methodName;

    FrontMethodEnum(String methodName) {
        this.methodName = methodName;
    }


    public String getMethodName() {
        return methodName;
    }

    /**
     * 根据方法名称获取到枚举类型
     *
     * @param methodName 方法名称
     * @return 枚举
     */
    public static FrontMethodEnum getEnumByName(String methodName) {
        // Scans values() in declaration order and returns the first constant whose name equals the
        // argument. An unknown or null name gives null without throwing.
        for (FrontMethodEnum value : FrontMethodEnum.values()) {
            if (value.getMethodName().equals(methodName)) {
                return value;
            }
        }
        return null;
    }

}
