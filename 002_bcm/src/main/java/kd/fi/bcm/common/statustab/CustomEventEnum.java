/*
 * Maps each status tab event name string to a constant. getEnumByName turns an incoming name back
 * into its constant by scanning values() in declaration order.
 */
package kd.fi.bcm.common.statustab;

public enum CustomEventEnum {
    // 状态页页签选中事件
    STATUS_TAB_SELECTED("statusTabSelected"),
    // 状态页页签增加点击事件
    STATUS_TAB_ADD_CLICK("statusTabAddNewClick"),
    // 状态页页签关闭点击事件
    STATUS_TAB_CLOSE_CLICK("statusTabCloseClick"),
    // 状态页页签后台处理完成后触发的事件
    STATUS_TAB_AFTER_OPERATION("statusTabAfterOperation");

    private final String methodName;

    CustomEventEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * 根据事件方法名称获取到枚举类型
     *
     * @param methodName 方法名称
     * @return 枚举
     */
    public static CustomEventEnum getEnumByName(String methodName) {
        // A linear scan; equals is called on the constant's own name, so a null argument does not
        // throw. An unknown or null name matches nothing and yields null, which callers must
        // check.
        for (CustomEventEnum customEventEnum : CustomEventEnum.values()) {
            if (customEventEnum.getMethodName().equals(methodName)) {
                return customEventEnum;
            }
        }
        return null;
    }

}
