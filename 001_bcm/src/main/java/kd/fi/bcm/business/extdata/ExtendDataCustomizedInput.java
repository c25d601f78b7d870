/*
 * Wraps a list of EDRow as a platform CustomizedInput, so the algo engine can read the rows as a
 * dataset that uses the given row metadata.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.fi.bcm.business.extdata.sql.EDRow;

public class ExtendDataCustomizedInput implements CustomizedInput {

    private final List<EDRow> data;
    private final RowMeta rowMeta;

    public ExtendDataCustomizedInput(List<EDRow> data, RowMeta rowMeta) {
        this.data = data;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // Each call builds a new list of value arrays from the rows, so the iterator does not
        // reflect later changes to the EDRow list.
        List<Object[]> rows = new ArrayList<>(10);

        for (EDRow edRow : data) {
            rows.add(edRow.getValues().toArray());
        }

        return rows.iterator();
    }

    /**
     * Nothing to release, as the rows are held in memory.
     */
    @Override
    public void close() {

    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
