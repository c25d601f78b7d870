// Stand-in for the host platform's data set engine: builds in-memory data sets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.MemoryDataSet;

public final class Algo {

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    /** The rows of every custom input, in the layout of the first. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<Object[]>();
        RowMeta meta = null;
        for (Input input : inputs) {
            CustomizedInput custom = (CustomizedInput) input;
            meta = meta == null ? custom.getRowMeta() : meta;
            for (Iterator<Object[]> it = custom.createIterator(); it.hasNext(); ) {
                rows.add(it.next());
            }
            custom.close();
        }
        return new MemoryDataSet(meta == null ? new RowMeta(new Field[0]) : meta, rows);
    }
}
