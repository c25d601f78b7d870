package kd.fi.bcm.common.enums.workpaper;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a work paper shows dimension members (its organisations): number and name, number only or
 * name only.
 */
public enum DimensionMemberDisplayTypeEnum {

    /**
     * These indexes, 0 to 2, are the only ones getEnumByIndex accepts.
     */
    NUMBERANDNAME(0, "DimensionMemberDisplayTypeEnum_0", "显示编码和名称"),
    NUMBER(1, "DimensionMemberDisplayTypeEnum_1", "显示编码"),
    NAME(2, "DimensionMemberDisplayTypeEnum_2", "显示名称");

    private final int index;
    private final String textKey;
    private final String text;

    DimensionMemberDisplayTypeEnum(int index, String textKey, String text) {
        this.index = index;
        this.textKey = textKey;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The Chinese text is the default, and the key picks a translated text where one exists.
     */
    public String getText() {
        return ResManager.loadKDString(text, textKey, "fi-bcm-common");
    }

    /**
     * The display type of an index; an unknown index is refused.
     */
    public static DimensionMemberDisplayTypeEnum getEnumByIndex(int index) {
        for (DimensionMemberDisplayTypeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        // There is no fallback: a stored index outside 0 to 2 fails here instead of showing a
        // default.
        throw new IllegalArgumentException("unknown member display type: " + index);
    }
}
