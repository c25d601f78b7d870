package kd.fi.bcm.common.json;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSON;

/**
 * Object to JSON text for logs and messages.
 */
public class JacksonUtils {

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * Dates are written in the given layout.
     */
    public static String toJson(Object value, DateFormat dateFormat) {
        // Only a SimpleDateFormat exposes a pattern; any other DateFormat is ignored, and dates
        // keep the default layout.
        if (dateFormat instanceof SimpleDateFormat) {
            return JSON.toJSONStringWithDateFormat(value, ((SimpleDateFormat) dateFormat).toPattern());
        }
        return toJson(value);
    }
}
