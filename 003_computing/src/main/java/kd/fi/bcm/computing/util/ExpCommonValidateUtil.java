package kd.fi.bcm.computing.util;

import kd.fi.bcm.common.util.ChineseUtil;

/**
 * Checks on the text of rule expressions.
 */
public class ExpCommonValidateUtil {

    /**
     * True when the text holds any character ChineseUtil counts as Chinese.
     */
    public static boolean isContainChinese(String text) {
        return ChineseUtil.hasChinese(text);
    }
}
