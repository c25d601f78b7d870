package kd.fi.bcm.common.enums;

/**
 * Where an adjustment header comes from (its "entrysource" text): an own header, a share copy, a
 * linkage header and a share copy of a linkage header.
 */
public enum ElimHeaderSourceEnum {
    /**
     * Stored as text: "1" and "3" are share copies, and "2" and "3" are linkage headers.
     */
    SOURCE("0"),
    SHARE("1"),
    SOURCE_LINKAGE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
