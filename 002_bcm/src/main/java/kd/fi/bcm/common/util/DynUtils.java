package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Property access on data entities by name; the algo key names the entity type for callers that
 * cache per type.
 */
public class DynUtils {

    /**
     * The value of the property, or the default when the row has no such property.
     */
    public static Object getProperty(String algoKey, DynamicObject data, String propertyName, Object defaultValue) {
        if (data == null || !data.containsProperty(propertyName)) {
            return defaultValue;
        }
        return data.get(propertyName);
    }

    public static void setProperty(String algoKey, DynamicObject data, String propertyName, Object value) {
        data.set(propertyName, value);
    }

    /**
     * The id of the referenced row; 0 when nothing is referenced.
     */
    public static long getBaseId(String algoKey, DynamicObject data, String propertyName) {
        Object value = getProperty(algoKey, data, propertyName, null);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
