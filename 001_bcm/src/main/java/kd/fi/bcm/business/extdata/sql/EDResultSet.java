package kd.fi.bcm.business.extdata.sql;

import java.util.function.Consumer;

/**
 * The rows an extension data query returned.
 */
public class EDResultSet implements AutoCloseable {

    private EDRow[] rows;
    private final EDResultSetMetaData metaData;
    /**
     * -1 is before the first row, so getRow fails with an index error until next() has returned
     * true once.
     */
    private int cursor = -1;

    public EDResultSet(EDRow[] rows, EDResultSetMetaData metaData) {
        this.rows = rows;
        this.metaData = metaData;
    }

    public EDRow[] getRows() {
        return rows;
    }

    /**
     * The cursor is not reset, so next() goes on from its current position in the new array.
     */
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

    /**
     * Visits every row regardless of the cursor, and leaves the cursor where it was.
     */
    public void iteratorRows(Consumer<EDRow> consumer) {
        for (EDRow row : rows) {
            consumer.accept(row);
        }
    }

    /**
     * The columns the query selected, also when it returned no row.
     */
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    /**
     * The rows are held in memory; nothing is left open.
     */
    @Override
    public void close() {
    }
}
