/*
 * Holds the fixed, unmodifiable translation currency codes EC, PC and DC and tests membership; any
 * other code returns false.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 处理币种常量的工具类
 */
public class CurrencyTool {
    public  static final List<String> TRANS_CURRENCY = Collections.unmodifiableList(Arrays.asList(
            "EC", "PC", "DC"));

    public static boolean isTransCurrency(String currencyNum) {
        return TRANS_CURRENCY.contains(currencyNum);
    }
}
