package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of one combined dimension mapping (bcm_isdimmap) of the scheme.
 */
public class MappedGroup implements Iterable<MappedRow> {

    private final List<MappedRow> rows = new ArrayList<>(16);

    public void add(MappedRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<MappedRow> iterator() {
        // Rows come back in the order they were added.
        return rows.iterator();
    }
}
