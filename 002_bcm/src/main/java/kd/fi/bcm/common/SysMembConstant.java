package kd.fi.bcm.common;

/**
 * Helpers for comparing preset member numbers.
 */
public class SysMembConstant {

    private SysMembConstant() {
    }

    /**
     * Whether the two member numbers are the same, ignoring case (a null equals only null).
     */
    public static boolean isEquals(String number, String other) {
        // "Entity" equals "ENTITY"; "x" against null is false either way round.
        return number == null ? other == null : number.equalsIgnoreCase(other);
    }
}
