// Stand-in for the host platform's general string helpers.
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** The value's text; "" for null. */
    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }
}
