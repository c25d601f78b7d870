/*
 * Keeps FormulaRow results in a list in the order addRow receives them and hands them out through
 * the IDataSet iterator; toString shows the whole list.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The formula results of one load, in the order they were calculated.
 */
public class FormulaDataSet implements IDataSet<IRow> {

    private final List<IRow> rows = new ArrayList<>(16);

    public void addRow(FormulaRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        // The iterator reads the live ArrayList, so adding a row while iterating makes the next
        // step throw ConcurrentModificationException.
        return rows.iterator();
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
