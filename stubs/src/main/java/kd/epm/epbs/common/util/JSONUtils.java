// Stand-in for the sibling library's JSON helper (fastjson underneath).
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
