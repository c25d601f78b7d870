// Stand-in for the host platform's data-entity string helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Whether s holds part, case ignored; false when either is null. */
    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase(java.util.Locale.ENGLISH).contains(part.toLowerCase(java.util.Locale.ENGLISH));
    }

    /** Whether s starts with prefix, case ignored; false when either is null. */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
