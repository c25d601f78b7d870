// Stand-in for the host platform's data model of a form: one data row of the form's entity.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class FormDataModel extends AbstractFormDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(String entityName) {
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name) {
        Object value = dataEntity.get(name);
        if (value instanceof DynamicObjectCollection) {
            return new kd.bos.entity.property.EntryProp(name, new kd.bos.entity.EntryType(name,
                    "t_" + dataEntity.getDataEntityType().getName() + "_" + name, (DynamicObjectCollection) value));
        }
        return dataEntity.getDataEntityType().getProperty(name);
    }

    @Override
    public boolean isInitialized() {
        return isInitializing();
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = entryRows(entryKey);
        int at = Math.min(Math.max(row + 1, 0), rows.size());
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, newRow(entryKey, new DynamicObject(rows.getDynamicObjectType())));
            created[i] = at + i;
        }
        return created;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = entryRows(entryKey);
        int at = Math.min(Math.max(row, 0), rows.size());
        rows.add(at, rowData);
        return at;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry rows whose entry holds the field: the entry whose row-th row has it, else the first entry with that many rows. */
    private DynamicObject entryRow(String key, int row) {
        String entryKey = entryFields.get(key);
        if (entryKey != null) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
            return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
        }
        DynamicObject fallback = null;
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).size() > row) {
                DynamicObject r = ((DynamicObjectCollection) value).get(row);
                if (r.containsProperty(key)) {
                    return r;
                }
                if (fallback == null) {
                    fallback = r;
                }
            }
        }
        return fallback;
    }

    private final Map<String, String> entryFields = new java.util.HashMap<>();

    /** Stand-in helper: the field belongs to the entry (its rows are that entry's rows, also while they are empty). */
    public void registerEntryField(String entryKey, String field) {
        entryFields.put(field, entryKey);
    }

    private final Map<String, Object> fieldDefaults = new java.util.HashMap<>();

    /**
     * Stand-in helper: the field's default as its view declares it (a check box false, a combo its default item): a
     * header field holds it until it is set, and each new row of an entry field's entry starts with it.
     */
    public void registerFieldDefault(String key, Object value) {
        fieldDefaults.put(key, value);
        if (!entryFields.containsKey(key) && dataEntity.get(key) == null) {
            dataEntity.set(key, value);
        }
    }

    @Override
    protected DynamicObject newRow(String entryKey, DynamicObject row) {
        fieldDefaults.forEach((key, value) -> {
            if (entryKey.equals(entryFields.get(key))) {
                row.set(key, value);
            }
        });
        return row;
    }

    private final java.util.List<kd.bos.entity.datamodel.events.IDataModelChangeListener> listeners = new java.util.ArrayList<>();

    /** Stand-in helper: the host adds each plug-in of the form. */
    public void addDataModelChangeListener(kd.bos.entity.datamodel.events.IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    private void changed(String key, Object oldValue, Object newValue, int row) {
        if (isInitializing() || (oldValue == null ? newValue == null : oldValue.equals(newValue))) {
            return;
        }
        kd.bos.entity.datamodel.events.PropertyChangedArgs args =
                new kd.bos.entity.datamodel.events.PropertyChangedArgs(key, oldValue, newValue, row);
        for (kd.bos.entity.datamodel.events.IDataModelChangeListener listener : listeners) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (!dataEntity.containsProperty(key)) {
            // a field of an entry: its current row, as the host does
            for (Map.Entry<String, Object> entry : dataEntity.getValues().entrySet()) {
                if (entry.getValue() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) entry.getValue();
                    int row = getEntryCurrentRowIndex(entry.getKey());
                    if (row >= 0 && row < rows.size() && rows.get(row).containsProperty(key)) {
                        setValue(key, value, row);
                        return;
                    }
                }
            }
        }
        value = fieldValue(key, value);
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        changed(key, old, value, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject r = entryRow(key, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        value = fieldValue(key, value);
        DynamicObject r = entryRow(key, row);
        if (r == null) {
            throw new IndexOutOfBoundsException("no entry row " + row + " for " + key);
        }
        Object old = r.get(key);
        r.set(key, value);
        changed(key, old, value, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public void clearNoDataRow() {
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).removeIf(FormDataModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if ("id".equals(e.getKey()) || "seq".equals(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v != null && !"".equals(v) && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void updateCache() {
    }
}
