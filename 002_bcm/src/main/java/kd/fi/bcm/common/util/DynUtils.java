package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * Property access on data entities by name; the algo key names the entity type for callers that
 * cache per type.
 */
public class DynUtils {

    /**
     * The value of the property ("a.b" reads through the referenced row), or the default when the
     * row has no such property.
     */
    public static Object getProperty(String algoKey, DynamicObject data, String propertyName, Object defaultValue) {
        // A null row gives the default rather than failing.
        if (data == null) {
            return defaultValue;
        }
        if (!data.containsProperty(propertyName)) {
            // Only a dotted path is read through the reference; any other unknown name gives the
            // default without touching the row.
            Object value = propertyName.indexOf('.') < 0 ? null : data.get(propertyName);
            return value == null ? defaultValue : value;
        }
        // A declared property returns its value even when that value is null. The default applies
        // only to missing properties.
        return data.get(propertyName);
    }

    /**
     * Sets the property; a model given as the value is stored as the row it wraps.
     */
    public static void setProperty(String algoKey, DynamicObject data, String propertyName, Object value) {
        // Models are unwrapped, so the row holds the underlying data entity, not the wrapper.
        data.set(propertyName, value instanceof IDynamicObjectModel ? ((IDynamicObjectModel<?>) value).getData() : value);
    }

    /**
     * The id of the referenced row; 0 when nothing is referenced.
     */
    public static long getBaseId(String algoKey, DynamicObject data, String propertyName) {
        Object value = getProperty(algoKey, data, propertyName, null);
        if (value instanceof DynamicObject) {
            // A loaded reference gives its id. Otherwise the stored value is read as an id, so 123
            // and "123" both give 123, and other text throws.
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The id of the referenced row, with no algo key; 0 when nothing is referenced.
     */
    public static long getBaseId(DynamicObject data, String propertyName) {
        return getBaseId(null, data, propertyName);
    }
}
