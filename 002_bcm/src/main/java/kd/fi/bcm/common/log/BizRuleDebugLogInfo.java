package kd.fi.bcm.common.log;

import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;

/**
 * One line a business rule script logged while it ran.
 */
public class BizRuleDebugLogInfo {

    /**
     * The level and text are fixed once the script has logged the line.
     */
    private final BizRuleDebugLogInfoEnum level;
    private final String info;

    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}
