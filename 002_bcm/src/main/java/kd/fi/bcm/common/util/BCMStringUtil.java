package kd.fi.bcm.common.util;

/**
 * Text helpers.
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * The text without surrounding blanks and without the slashes it ends with, so that
     * "http://host/app/" and "http://host/app" compare equal; null stays null.
     */
    public static String deleteEndsStr(String str) {
        if (str == null) {
            return null;
        }
        String result = str.trim();
        // Blanks are trimmed only once, before the slashes go, so "app /" ends as "app " with a
        // blank.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
