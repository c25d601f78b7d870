package kd.fi.bcm.business.sql;

/**
 * Reads the rows of a cube query one by one; close releases it.
 */
public class MDResultSetReader implements AutoCloseable {

    private final MDResultSet resultSet;

    public MDResultSetReader(MDResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() {
        return resultSet.next();
    }

    public Row getRow() {
        // Each call wraps the current row in a new Row.
        return new Row(resultSet.getRow());
    }

    /**
     * The reader holds nothing of its own, so close does nothing.
     */
    @Override
    public void close() {
    }
}
