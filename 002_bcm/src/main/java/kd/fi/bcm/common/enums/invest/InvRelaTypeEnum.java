package kd.fi.bcm.common.enums.invest;

/**
 * Kinds of investment holding relation, by their type code.
 */
public enum InvRelaTypeEnum {
    DirectRelaType("1", "Direct holding"),
    INDirectRelaType("2", "Indirect holding"),
    MultiRelaType("3", "Multiple holding"),
    MinRelaType("4", "Joint holding"),
    SameLevelRelaType("5", "Same-level holding");

    private final String type;
    private final String desc;

    InvRelaTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * The description is fixed English text and is not translated.
     */
    public String getDesc() {
        return desc;
    }

    /** The relation of that type code, or null. */
    public static InvRelaTypeEnum findEnumByType(String type) {
        for (InvRelaTypeEnum e : values()) {
            // type is the constant's field, so a null code gives null rather than an exception;
            // "6" also gives null.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
