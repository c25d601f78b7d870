package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * Number checks on text.
 */
public class NumberUtils {

    /**
     * Whether the text is a decimal number ("12", "-3.50", "1E3"); null, empty or other text is not.
     */
    public static boolean isNumber(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            // BigDecimal accepts a sign and an exponent but not surrounding blanks, so " 12" and
            // "NaN" are false.
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
