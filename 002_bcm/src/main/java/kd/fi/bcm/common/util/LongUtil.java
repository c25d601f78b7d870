/*
 * Converts objects and string collections to Long, treating null or blank as 0, and tests whether
 * an object parses to a non-zero long.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.fi.bcm.fel.common.StringUtils;

public class LongUtil {

    private LongUtil() {
    }

    public static Long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        return toLong(obj.toString());
    }

    private static Long toLong(String str) {
        if (StringUtils.isBlank(str)) {
            return 0L;
        }
        // Non-blank text must be a plain integer; "12a" or "1.0" throw NumberFormatException.
        return Long.valueOf(str);
    }

    public static List<Long> toLongList(Collection<String> list) {
        List<Long> result = new ArrayList<>();
        // A null or empty collection yields an empty list, and blank elements become 0L.
        if (list != null && list.size() > 0) {
            list.forEach(id -> result.add(toLong(id)));
        }
        return result;
    }

    /**
     * 判断id是否合法
     *
     * @param obj object对象
     * @return  内容是无效的话，返回false
     */
    public static boolean isvalidLong(Object obj) {
        if (Objects.isNull(obj)) {
            return false;
        }
        Long temp = null;
        if (obj instanceof Long) {
            temp = (Long) obj;
        } else {
            try {
                temp = Long.parseLong(obj.toString());
            } catch (Throwable t) {
                return false;
            }
        }
        // Zero counts as invalid, so "0" and 0L give false. Integer 42 parses through toString and
        // gives true, and unparseable text gives false.
        return temp != 0;
    }
}
