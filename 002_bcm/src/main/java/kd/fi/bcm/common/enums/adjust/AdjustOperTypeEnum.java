package kd.fi.bcm.common.enums.adjust;

/**
 * Operations on adjustments that run as batch tasks and write dimension operation logs.
 */
public enum AdjustOperTypeEnum {

    PERIODCONTINUEOPERATION("periodcontinue"),  // 调整分录跨期延续

    CHECKTARLINKREPEATOPERATION("checktarlinkrepeat"); // 联动目标重复检查

    private final String value;

    AdjustOperTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
