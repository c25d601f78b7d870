// Stand-in for the host platform's JSON serialization helper (done with fastjson).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data row is written as one JSON object of its properties: a reference row as a nested object,
 * an entry as an array of objects, dates as "yyyy-MM-dd HH:mm:ss".
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONStringWithDateFormat(plain(value), "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteDateUseDateFormat);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).getValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection && !(value instanceof Date)) {
            List<Object> list = new ArrayList<Object>();
            for (Object one : (Collection<?>) value) {
                list.add(plain(one));
            }
            return list;
        }
        return value;
    }
}
