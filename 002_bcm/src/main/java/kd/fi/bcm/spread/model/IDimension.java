package kd.fi.bcm.spread.model;

import java.util.Collections;
import java.util.List;

/**
 * A dimension a spread cell refers to.
 */
public interface IDimension {

    String getNumber();

    /** The members the dimension is fixed to (none unless the dimension keeps them). */
    default List<IDimMember> getMembers() {
        return Collections.emptyList();
    }

    /** Fixes the dimension to one more member. */
    default void addMember(IDimMember member) {
        // With the default getMembers this throws UnsupportedOperationException, as the empty list
        // cannot change. Only a dimension with its own list accepts members.
        getMembers().add(member);
    }
}
