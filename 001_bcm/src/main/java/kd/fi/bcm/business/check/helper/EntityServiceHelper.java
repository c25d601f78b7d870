package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Org paths in the entity tree, written as long numbers ("Root!A!A1").
 */
public class EntityServiceHelper {

    private EntityServiceHelper() {
    }

    /**
     * The long numbers of every org above the given one, from the root down: "Root!A!A1" gives
     * "Root" and "Root!A".
     */
    public static List<String> getParentLongNumber(String longNumber) {
        // The capacity of 4 only sizes the list at the start; deeper paths still grow it.
        List<String> parents = new ArrayList<>(4);
        int index = longNumber.indexOf('!');
        // An index of 0 (a leading '!') ends the loop at once. A number with no '!' gives an empty
        // list, and so does a root.
        while (index > 0) {
            parents.add(longNumber.substring(0, index));
            index = longNumber.indexOf('!', index + 1);
        }
        return parents;
    }
}
