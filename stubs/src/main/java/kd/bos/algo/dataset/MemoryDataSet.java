// Stand-in for the host platform's data set, kept in memory (rows of values in RowMeta order).
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Iterating reads the rows once, in order. The rows list is the base that further operations
 * (filter, select, groupBy, join, orderBy, union, copy) can build new data sets from.
 */
public class MemoryDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<Object[]>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(position++).clone());
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The rows not read yet (copies), for operations that build a new data set. */
    protected List<Object[]> remainingRows() {
        List<Object[]> result = new ArrayList<Object[]>();
        for (int i = position; i < rows.size(); i++) {
            result.add(rows.get(i).clone());
        }
        return result;
    }
}
