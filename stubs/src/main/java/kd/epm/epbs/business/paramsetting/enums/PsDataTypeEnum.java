// Stand-in for the sibling library's parameter data types (index as kept in epbs_preset_param.type).
package kd.epm.epbs.business.paramsetting.enums;

public enum PsDataTypeEnum {

    /** One text value. */
    TEXT(1, true),
    /** One switch value. */
    CHECKBOX(2, true),
    /** Several selected values, or a value with a detail list. */
    MULTI(3, false);

    private final int index;
    private final boolean singleParam;

    PsDataTypeEnum(int index, boolean singleParam) {
        this.index = index;
        this.singleParam = singleParam;
    }

    public int getIndex() {
        return index;
    }

    /** Whether a parameter of this type holds one plain value. */
    public boolean isSingleParam() {
        return singleParam;
    }

    /** Throws for an index no type has. */
    public static PsDataTypeEnum getByIndex(int index) {
        for (PsDataTypeEnum type : values()) {
            if (type.index == index) {
                return type;
            }
        }
        throw new IllegalArgumentException("no parameter data type with index " + index);
    }
}
