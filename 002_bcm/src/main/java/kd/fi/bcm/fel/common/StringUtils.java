/*
 * Null-tolerant checks for empty and blank text, and the lowercase hex MD5 digest of a string.
 */
package kd.fi.bcm.fel.common;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * True for null, "" or only whitespace.
     */
    public static boolean isBlank(CharSequence cs) {
        // A null sequence skips the loop and counts as blank, like an empty one; the first
        // non-whitespace character ends the scan with false.
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The hex MD5 digest of the text's UTF-8 bytes.
     */
    public static String stringToMD5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so each byte yields
                // exactly two hex digits, e.g. -1 gives "ff" and 10 gives "0a"; the 16 digest
                // bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
