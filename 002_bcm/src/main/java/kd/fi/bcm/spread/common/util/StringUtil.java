package kd.fi.bcm.spread.common.util;

/**
 * Text checks used by the spread and report code.
 */
public class StringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmptyString(String s) {
        // Whitespace such as " " counts as not empty.
        return s == null || s.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * True when the whole text is a plain decimal number, e.g. "12", "-3.5", "+0.25"; false for
     * null, blanks, exponents and anything else.
     */
    public static boolean checkNumber(String s) {
        // "5." and ".5" pass. "." and "1e3" do not.
        return s != null && s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
