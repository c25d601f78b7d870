/*
 * Maps scheme collection statuses to the integer codes 0, 1 and 2 stored in collectstatus.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 方案采集状态（collectstatus of bcm_isschemeexecuterec）
 */
public enum CollectStatusEnum {

    READY(0),
    SUCCESS(1),
    FAIL(2);

    private final int value;

    CollectStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
