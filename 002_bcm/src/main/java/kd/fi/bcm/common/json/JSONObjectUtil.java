package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON helpers that keep the order of an object's keys as written.
 */
public class JSONObjectUtil {

    /**
     * Parses a JSON object text keeping its key order; null or "null" gives null.
     */
    public static JSONObject parseObjectOrder(String text) {
        // Without OrderedField, fastjson builds the object on a hash map and the key order is
        // lost.
        return JSON.parseObject(text, Feature.OrderedField);
    }
}
