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

    /** Replaces the member's number (a member that cannot change refuses). */
    default void setNumber(String number) {
        // Only members that allow renumbering override this. Callers of the default get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("setNumber");
    }

    /** The member's name (null when only its number is known). */
    default String getName() {
        return null;
    }

    /** The member's id (null when not known). */
    default Object getId() {
        return null;
    }

    /** The parent's number and the member's joined by "_" (null when not known). */
    default String getPar_SonNum() {
        return null;
    }
}
