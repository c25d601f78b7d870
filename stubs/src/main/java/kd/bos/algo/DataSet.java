// Stand-in for the host platform's data set: rows with a row layout, read once by iterating.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
