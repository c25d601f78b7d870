package kd.fi.bcm.business.extdata.sql;

/**
 * The rows an extension data query returned.
 */
public class EDResultSet implements AutoCloseable {

    private final EDRow[] rows;

    public EDResultSet(EDRow[] rows) {
        this.rows = rows;
    }

    public EDRow[] getRows() {
        return rows;
    }

    /**
     * The rows are held in memory; nothing is left open.
     */
    @Override
    public void close() {
    }
}
