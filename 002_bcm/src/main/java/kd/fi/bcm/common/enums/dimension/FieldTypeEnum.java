package kd.fi.bcm.common.enums.dimension;

/**
 * The kinds of field of an extension data model: a dimension of the model or an extension field.
 */
public enum FieldTypeEnum {
    DIM_FIELD(1),
    EXT_FIELD(2);

    /**
     * Codes 1 and 2; there is no lookup from a code, so compare a stored type with getType.
     */
    private final int type;

    FieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
