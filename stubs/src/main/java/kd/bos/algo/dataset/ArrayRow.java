// Stand-in for the host platform's in-memory data set row (values by column position).
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.RowMeta;

public class ArrayRow extends AbstractRow {

    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public AbstractRow persist() {
        return new ArrayRow(rowMeta, values.clone());
    }

    /** A copy of the values in column order. */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(rowMeta.getFieldNames()) + "=" + Arrays.toString(values);
    }
}
