package kd.fi.bcm.common.enums.invest;

/**
 * The parts of the ownership settings a period copy can take along, each with the key of its
 * switch in the copy options.
 */
public enum InvCopyModuleEnum {

    /** The whole structure, not only the effective one. */
    COPY_ALL_STRUCT("copyallstruct");

    private final String type;

    InvCopyModuleEnum(String type) {
        this.type = type;
    }

    /**
     * The accessor is named type(), not getType(); it returns the copy-option key, for example
     * "copyallstruct".
     */
    public String type() {
        return type;
    }
}
