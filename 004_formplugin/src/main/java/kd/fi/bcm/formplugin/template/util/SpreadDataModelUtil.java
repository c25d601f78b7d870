package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

import kd.fi.bcm.common.util.NumberUtils;

/**
 * Values of a report cell as the data model keeps them.
 */
public class SpreadDataModelUtil {

    private SpreadDataModelUtil() {
    }

    /**
     * A cell's value as a number: numeric text becomes a BigDecimal, blank text null; any other
     * value is returned as it is.
     */
    public static Object dealValue(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            // Example: " 12.50 " gives BigDecimal 12.50, while "abc " is returned untrimmed,
            // exactly as given.
            return NumberUtils.isNumber(text) ? new BigDecimal(text) : value;
        }
        return value;
    }
}
