package kd.fi.bcm.common.util;

import java.util.Collection;

public class CollectionUtil {

    /**
     * True for null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Lets callers skip a separate null check before testing for elements.
        return collection == null || collection.isEmpty();
    }
}
