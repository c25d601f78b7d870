package kd.fi.bcm.common.util;

import java.util.regex.Pattern;

public class ChineseUtil {

    /**
     * Covers the basic CJK block only; extension characters and Chinese punctuation such as '，' do
     * not count.
     */
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

    /**
     * Whether the text holds a Chinese character (CJK range \u4e00-\u9fa5).
     */
    public static boolean hasChinese(String value) {
        return value != null && CHINESE.matcher(value).find();
    }
}
