// Stand-in for the host platform's data model of a form (its data row and entity).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    /** The type of the form's data row; its name is the form's entity. */
    kd.bos.entity.MainEntityType getDataEntityType();

    /** The property of the form's data row of that name; an entry is an EntryProp whose row type is learnt from its rows. */
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name);

    /** Whether the model is loading (between beginInit and endInit). */
    boolean isInitialized();

    /** Inserts count empty rows into the entry right after the row at index row; returns their indexes. */
    int[] batchInsertEntryRow(String entryKey, int row, int count);

    /** Inserts an empty row into the entry at index row (appends when row is past the end); returns its index. */
    default int insertEntryRow(String entryKey, int row) {
        return batchInsertEntryRow(entryKey, row - 1, 1)[0];
    }

    /**
     * Marks the model's data as saved (false) or changed; the stand-in keeps no change flag, so
     * this does nothing.
     */
    default void setDataChanged(boolean dataChanged) {
    }

    /** Inserts the given row into the entry at index row (appends when row is past the end); returns its index. */
    int createNewEntryRow(String entryKey, int row, DynamicObject rowData);

    /** The form's data row. */
    DynamicObject getDataEntity();

    /** The form's data row; its entries are always held, so includeEntry changes nothing. */
    DynamicObject getDataEntity(boolean includeEntry);

    /** The value of the field of the form's data row. */
    Object getValue(String key);

    /** Sets the field of the form's data row; plug-ins get propertyChanged when the value changes. */
    void setValue(String key, Object value);

    /** The value of the field in the row-th row of the entry that holds the field, or null. */
    Object getValue(String key, int row);

    /** Sets the field in the row-th row of the entry that holds the field. */
    void setValue(String key, Object value, int row);

    /** The rows of the entry (held by the form's data row). */
    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey);

    /** Appends an empty row to the entry and makes it the current row; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    /** Removes the rows at the indexes from the entry. */
    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Removes the entry's row at the index; an index outside the rows removes nothing. */
    void deleteEntryRow(String entryKey, int rowIndex);

    /** The index of the entry's current (focused) row, -1 when it has none. */
    int getEntryCurrentRowIndex(String entryKey);

    /** The row-th row of the entry, or null. */
    kd.bos.dataentity.entity.DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The number of rows of the entry. */
    int getEntryRowCount(String entryKey);

    /** Removes the entry rows that hold no value. */
    void clearNoDataRow();

    /** Takes the entry's rows as they are now; the stand-in model holds the rows themselves. */
    void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows);

    /** Takes the data row as it is now; the stand-in model holds the row itself. */
    void updateCache();

    /** From here to endInit the model loads values without raising change events. */
    void beginInit();

    void endInit();

    /** Appends count empty rows to the entry; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);
}
