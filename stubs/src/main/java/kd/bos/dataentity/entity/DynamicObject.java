// Stand-in for the host platform's data row: a map of property -> value with its entity name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A reference property holds the referenced row as a nested DynamicObject (or just its id), an entry
 * property holds a DynamicObjectCollection. The primary key is the property "id".
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PK = "id";

    private DynamicObjectType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this((DynamicObjectType) null);
    }

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType == null ? new DynamicObjectType(null) : dataEntityType;
    }

    /** A row of the type with the given primary key. */
    public DynamicObject(DynamicObjectType dataEntityType, Object pk) {
        this(dataEntityType);
        values.put(PK, pk);
    }

    /** Stand-in convenience: a row of the named entity. */
    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    /** The value of the index-th property, in the order the properties were set. */
    public Object get(int index) {
        return new java.util.ArrayList<Object>(values.values()).get(index);
    }

    public long getLong(int index) {
        Long v = ObjectConverter.convert(get(index), Long.class, false);
        return v == null ? 0L : v.longValue();
    }

    public int getInt(int index) {
        Integer v = ObjectConverter.convert(get(index), Integer.class, false);
        return v == null ? 0 : v.intValue();
    }

    public void set(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /** Reads a property; "a.b" reads through nested rows when no property of that exact name exists. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name != null && name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            // the host's "<reference>_id": the referenced row's id
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (name == null || name.indexOf('.') < 0) {
            // the host's property names are case-insensitive
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (name != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            // An unknown name reads as null here, unlike the host, which throws for a property the
            // entity's metadata does not define.
            return null;
        }
        Object current = this;
        for (String seg : name.split("\\.")) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).values.get(seg);
            } else if (current != null && !(current instanceof DynamicObjectCollection) && PK.equals(seg)) {
                // a reference kept as its id: "x.id" is the id itself
            } else {
                return null;
            }
        }
        return current;
    }

    public void set(String name, Object value) {
        // Any name is accepted and added to the row's type here, unlike the host, whose rows
        // reject a property their entity's metadata does not define.
        values.put(name, value);
        dataEntityType.registerProperty(name);
        if (!initializing) {
            dataEntityState.setChanged(true);
        }
    }

    private transient boolean initializing;

    /** From here to endInit values are loaded into the row, not changes of it. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /** Whether a property was set since the row was read from the store. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get(PK);
    }

    public String getString(String name) {
        return ObjectConverter.convert(get(name), String.class, false);
    }

    public long getLong(String name) {
        Long v = ObjectConverter.convert(get(name), Long.class, false);
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        Integer v = ObjectConverter.convert(get(name), Integer.class, false);
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean v = ObjectConverter.convert(get(name), Boolean.class, false);
        return v != null && v.booleanValue();
    }

    /** A missing decimal reads as zero, the way a decimal field defaults on the host. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = ObjectConverter.convert(get(name), BigDecimal.class, false);
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return ObjectConverter.convert(get(name), Date.class, false);
    }

    /** A multi-language text: a LocaleString as is, other text wrapped; null when absent. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** An entry property never reads as null: a missing one is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        if (v == null && name != null && name.indexOf('.') < 0) {
            set(name, rows);
        }
        return rows;
    }

    /** Stand-in helper: the properties held, in the order they were set (read-only view). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return "DynamicObject(" + dataEntityType.getName() + ")" + values;
    }
}
