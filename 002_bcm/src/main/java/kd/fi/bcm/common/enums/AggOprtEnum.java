package kd.fi.bcm.common.enums;

/**
 * How a member is aggregated into its parent, by the sign stored in its aggoprt.
 */
public enum AggOprtEnum {
    /**
     * aggoprt stores the sign, so compare it with name, not name().
     */
    ADD("+"),
    SUBTRACT("-");

    public final String name;

    AggOprtEnum(String name) {
        this.name = name;
    }
}
