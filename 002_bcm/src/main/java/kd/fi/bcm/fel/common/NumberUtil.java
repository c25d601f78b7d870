package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number checks of formula values.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Whether the text is a plain decimal number ("12", "-3.50", "1E3"); null and blank are not.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
