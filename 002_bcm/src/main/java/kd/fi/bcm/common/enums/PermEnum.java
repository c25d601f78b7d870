package kd.fi.bcm.common.enums;

/**
 * Permission level a user has on a member.
 */
public enum PermEnum {

    /**
     * Values rise with access, so a higher value means more permission.
     */
    NOPERM(0),

    READONLY(1),

    READWRITE(2);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
