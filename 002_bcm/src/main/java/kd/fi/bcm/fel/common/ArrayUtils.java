package kd.fi.bcm.fel.common;

public class ArrayUtils {

    /**
     * Whether the array is null or has no element.
     */
    public static boolean isEmpty(Object[] array) {
        // Null counts as empty, so callers need no separate null check.
        return array == null || array.length == 0;
    }
}
