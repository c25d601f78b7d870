package kd.fi.bcm.common.enums.papertemplate;

/**
 * The spread controls of the paper template pages, by their control key.
 */
public enum PaperTemplateSpreadKeyEnum {

    INTERNAL_TRANSACTION("intrspreadap"),
    INV("invspreadap");

    private final String key;

    PaperTemplateSpreadKeyEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The constant of the control key; null when none has it. */
    public static PaperTemplateSpreadKeyEnum getSpreadKeyEnumByKey(String key) {
        for (PaperTemplateSpreadKeyEnum one : values()) {
            // The constants' keys are never null, so a null argument matches nothing and gives
            // null rather than throwing.
            if (one.key.equals(key)) {
                return one;
            }
        }
        return null;
    }
}
