package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.alibaba.fastjson.JSON;

/**
 * JSON parsing that gives null instead of failing on text that is not JSON of the type.
 */
public final class SilentJSONUtils {

    private SilentJSONUtils() {
    }

    public static <T> T cast(String text, Class<T> type) {
        try {
            return JSON.parseObject(text, type);
        } catch (RuntimeException notJson) {
            return null;
        }
    }
}
