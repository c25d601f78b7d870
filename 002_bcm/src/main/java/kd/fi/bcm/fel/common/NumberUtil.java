package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

/**
 * Number checks of formula values.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * A formula value as a BigDecimal: a number as it is, any other value by its text (so a
     * non-numeric text throws NumberFormatException).
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            // Integer types convert exactly through longValue, with scale 0.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            // Other numbers go through their text, so a Double 0.1 gives 0.1. NaN and Infinity
            // throw NumberFormatException.
            return new BigDecimal(value.toString());
        }
        // A null value becomes "null" and throws NumberFormatException. The text is trimmed, so "
        // 12 " converts.
        return new BigDecimal(String.valueOf(value).trim());
    }

    /**
     * Whether the text is a plain decimal number ("12", "-3.50", "1E3"); null and blank are not.
     */
    public static boolean isNumeric(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            // The text is trimmed here, so " 12 " is numeric, unlike NumberUtils.isNumber in
            // common.util.
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
