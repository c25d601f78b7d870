package kd.fi.bcm.common.enums.log;

/**
 * Kinds of logged cube operations, by code; an operation whose form names no kind counts as a
 * business rule.
 */
public enum OlapOpTypeEnum {
    REPORT_SAVE("reportsave"),
    ADJUST("adjust"),
    BIZ_RULE("bizrule");

    /**
     * A lower-case operation code; BIZ_RULE is the kind used when a form names no kind.
     */
    private final String code;

    OlapOpTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
