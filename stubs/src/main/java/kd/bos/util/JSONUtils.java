// Stand-in for the host platform's JSON helper (fastjson underneath).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    /** Text that is no JSON of the type gives an IOException, as the host's parser does. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
