package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Source rows held in a list, in load order.
 */
public class ListDataSet<T extends IRow> implements IDataSet<T> {

    private final List<T> rows = new ArrayList<>(16);

    public void add(T row) {
        rows.add(row);
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator reads the live list; adding a row during iteration makes it throw
        // ConcurrentModificationException.
        return rows.iterator();
    }
}
