package kd.fi.bcm.spread.common.util;

/**
 * Text checks used by the spread and report code.
 */
public class StringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
