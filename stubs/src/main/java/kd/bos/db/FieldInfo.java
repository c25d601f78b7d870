// Stand-in for the host platform's description of a table column.
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The column's type as the database names it, e.g. "character varying". */
    public String getDataType() {
        return dataType;
    }
}
