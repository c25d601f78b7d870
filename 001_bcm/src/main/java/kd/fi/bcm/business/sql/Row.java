package kd.fi.bcm.business.sql;

/**
 * One row read from a cube query: the members of the selected dimensions and the measure values by
 * field name.
 */
public class Row {

    private final kd.bos.algo.Row row;

    public Row(kd.bos.algo.Row row) {
        this.row = row;
    }

    /**
     * The value of the field as text, null when empty.
     */
    public String getString(String field) {
        // Only a null value gives null; any other value is given as its toString.
        Object value = row.get(field);
        return value == null ? null : value.toString();
    }
}
