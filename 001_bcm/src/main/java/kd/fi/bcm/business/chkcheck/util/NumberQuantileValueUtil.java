/*
 * Formats numeric strings for display with thousands grouping through DecimalFormat, while empty
 * or non-numeric input comes back unchanged. Each public method runs the same three steps: an
 * empty check, a NumberUtils.isNumber check, then conversion to BigDecimal. They differ only in
 * the pattern handed to parseNumber, and that pattern fixes how many fraction digits appear.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 数值分位显示工具类
 *
 */
public class NumberQuantileValueUtil {
    /**
     * 把数值转换定义的格式显示
     *
     * @param value
     * @param scaleStr 小数部分格式
     * @return
     */
    public static String change2QuantileValue(String value, String scaleStr) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // scaleStr is appended verbatim, so "1234.56" with ".0" gives "1,234.6", while an
            // empty scaleStr gives the integer "1,235".
            return parseNumber(",###,##0" + scaleStr, bd);
        }
        return value;
    }

    /**
     * 把数值转换缺省的格式显示
     *
     * @param value
     * @return
     */
    public static String change2QuantileValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Exactly two fraction digits are shown: "1234567.5" becomes "1,234,567.50".
            return parseNumber(",###,##0.00", bd);
        }
        return value;
    }

    /**
     * 把数值转换为缺省的格式显示，结尾支持动态缺省两位小数位的
     *
     * @param value
     * @return
     */
    public static String change2QuantileValueDefault2Zero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // At least two and at most six fraction digits are shown: "1.5" becomes "1.50" and
            // "1.2345678" rounds to "1.234568".
            return parseNumber(",###,##0.00####", bd);
        }
        return value;
    }

    /**
     * 把数值转换为不显示末尾零的格式显示
     *
     * @param value
     * @return
     */
    @SDKMark
    public static String change2QuantileValueNoEndZero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Trailing zeros are dropped and up to six fraction digits kept: "1.50" becomes "1.5"
            // and "100" stays "100".
            return parseNumber(",###,##0.######", bd);
        }
        return value;
    }

    /**
     * DecimalFormat takes its separator characters from the default locale and rounds HALF_EVEN; a
     * malformed pattern makes its constructor throw IllegalArgumentException.
     */
    public static String parseNumber(String pattern, BigDecimal bd) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(bd);
    }

}
