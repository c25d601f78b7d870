package kd.fi.bcm.business.extdata.sql;

import java.util.function.Consumer;

/**
 * The rows an extension data query returned.
 */
public class EDResultSet implements AutoCloseable {

    private EDRow[] rows;
    private int cursor = -1;

    public EDResultSet(EDRow[] rows) {
        this.rows = rows;
    }

    public EDRow[] getRows() {
        return rows;
    }

    public void setRows(EDRow[] rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false after the last one. */
    public boolean next() {
        if (cursor + 1 < rows.length) {
            cursor++;
            return true;
        }
        return false;
    }

    /** The row next() moved to. */
    public EDRow getRow() {
        return rows[cursor];
    }

    public void iteratorRows(Consumer<EDRow> consumer) {
        for (EDRow row : rows) {
            consumer.accept(row);
        }
    }

    /**
     * The columns of the rows; none when there is no row.
     */
    public EDResultSetMetaData getMetaData() {
        return rows.length == 0 ? new EDResultSetMetaData() : rows[0].getMetaData();
    }

    /**
     * The rows are held in memory; nothing is left open.
     */
    @Override
    public void close() {
    }
}
