package kd.fi.bcm.business.extdata.sql;

/**
 * One column of extension data: as result metadata its name and position in the row, as a save
 * value its member number, data type and value (with the id of the stored row it updates).
 */
public class EDColumn {

    private final String mdName;
    private String dataType;
    private Object value;
    private Long id;
    private int colIndex;

    /**
     * A result metadata column. Data type, value and id stay null.
     */
    public EDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    /**
     * A save value column. colIndex stays 0, and id stays null until setId names the stored row
     * the value updates.
     */
    public EDColumn(String mdName, String dataType, Object value) {
        this.mdName = mdName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
