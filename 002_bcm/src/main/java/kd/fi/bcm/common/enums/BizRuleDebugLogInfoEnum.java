package kd.fi.bcm.common.enums;

/**
 * The level of a line a business rule script logged.
 */
public enum BizRuleDebugLogInfoEnum {
    /**
     * This is the only constant, so every level of this type is LOG.
     */
    LOG
}
