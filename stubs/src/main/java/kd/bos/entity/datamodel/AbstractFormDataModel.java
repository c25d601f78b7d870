// Stand-in for the host platform's base of form data models: loading without change events and batches of entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    private int initDepth;

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** True between beginInit and endInit. */
    public boolean isInitializing() {
        return initDepth > 0;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<String, Integer>();
    private final java.util.Map<String, String> basedataFields = new java.util.HashMap<String, String>();

    /** Stand-in helper: the field holds a row of the entity (a base data field); setting its id stores that row. */
    public void registerBasedataField(String key, String entityName) {
        basedataFields.put(key, entityName);
    }

    private final java.util.Set<String> localeFields = new java.util.HashSet<String>();

    /** Stand-in helper: the field holds multi-language text; setting a plain text stores it as its locale value. */
    public void registerLocaleField(String key) {
        localeFields.add(key);
    }

    /**
     * The value a field takes: for a multi-language field given a text, a language -> text map or a locale string,
     * its text as a locale value; for a base data field given an id, the stored row of that id (null when none).
     */
    @SuppressWarnings("unchecked")
    protected Object fieldValue(String key, Object value) {
        if (localeFields.contains(key) && value != null && !(value instanceof kd.bos.dataentity.entity.OrmLocaleValue)) {
            return new kd.bos.dataentity.entity.OrmLocaleValue(value instanceof java.util.Map
                    ? kd.bos.dataentity.entity.LocaleString.fromMap((java.util.Map<String, ?>) value).getLocaleValue()
                    : value instanceof kd.bos.dataentity.entity.ILocaleString
                    ? ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue() : value.toString());
        }
        String entity = basedataFields.get(key);
        if (entity == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(value, entity);
    }

    /** A new row of the entry, with the defaults of the entry's fields (none here). */
    protected DynamicObject newRow(String entryKey, DynamicObject row) {
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int row = batchCreateNewEntryRow(entryKey, 1)[0];
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (rows != null && sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.remove(entryKey);
    }

    /** Stand-in helper: the user puts the focus on the entry's row. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? -1 : row;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        TableValueSetter empty = new TableValueSetter();
        for (int i = 0; i < count; i++) {
            empty.addRow();
        }
        return batchCreateNewEntryRow(entryKey, empty);
    }

    /** Appends the batch's rows to the entry, each with its fields' values; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = entryRows(entryKey);
        int[] created = new int[valueSetter.getCount()];
        for (int r = 0; r < valueSetter.getCount(); r++) {
            DynamicObject row = newRow(entryKey, rows.addNew());
            for (String field : valueSetter.getFields()) {
                row.set(field, valueSetter.getValue(field, r));
            }
            created[r] = rows.size() - 1;
        }
        return created;
    }

    /** The entry's rows; an entry that has none yet gets an empty collection. */
    protected DynamicObjectCollection entryRows(String entryKey) {
        DynamicObject data = getDataEntity();
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            data.set(entryKey, rows);
        }
        return rows;
    }
}
