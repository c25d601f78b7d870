package kd.fi.bcm.spread.model;

/**
 * A dimension member a spread cell carries.
 */
public interface IDimMember {

    IDimension getDimension();

    /** The member's number (null for a member known only by its dimension). */
    default String getNumber() {
        return null;
    }

    /** The member's name (null when only its number is known). */
    default String getName() {
        return null;
    }
}
