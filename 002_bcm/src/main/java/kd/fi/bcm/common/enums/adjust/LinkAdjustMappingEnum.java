package kd.fi.bcm.common.enums.adjust;

/**
 * What an adjustment link ("bcm_linkadjust_mapping", biztype) points at: the inner-trade entry
 * setting an adjustment was generated from, or the inner-trade report row it was generated for.
 */
public enum LinkAdjustMappingEnum {

    INTER_TRADE_ADJSETTING("intr_adjsetting"),

    INTER_TRADE_EXTDATA("intr_extdata");

    /**
     * Stored as biztype; changing a value makes existing link rows no longer match this constant.
     */
    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
