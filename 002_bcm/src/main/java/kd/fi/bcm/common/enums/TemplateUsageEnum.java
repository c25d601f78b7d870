package kd.fi.bcm.common.enums;

/**
 * What a report template is used for, as its "usage" field stores it.
 */
public enum TemplateUsageEnum {

    /**
     * 正向编制
     */
    FORWEAVE("1");

    /**
     * Compared as text with the stored usage, so keep it a string such as "1".
     */
    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
