package kd.fi.bcm.common.enums;

/**
 * The measures (fact table fields) of a model's cube.
 */
public enum FacTabFieldDefEnum {

    /** The cell value. */
    FIELD_MONEY("fmoney"),
    /** Where the value came from: an OlapSourceEnum type code followed by the user id. */
    FIELD_SOURCE("fsource"),
    /** Whether the cell is locked. */
    FIELD_LOCK("flock");

    private final String field;

    /**
     * The field text, not the constant name, names the measure. Keep the two apart when renaming.
     */
    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
