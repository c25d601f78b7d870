// Stand-in for the host platform's OLAP cell set: cells by their members on the given dimensions, a value per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class CellSet {

    /** Marks a measure of a cell that was never set; a measure set to null clears it when saved. */
    private static final Object UNSET = new Object();

    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<List<String>, Object[]>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** Members in the order of the dimensions. */
    public void set(String[] members, String measure, Object value) {
        Object[] values = cells.get(Arrays.asList(members));
        if (values == null) {
            values = new Object[measures.length];
            Arrays.fill(values, UNSET);
            cells.put(new ArrayList<String>(Arrays.asList(members)), values);
        }
        values[Arrays.asList(measures).indexOf(measure)] = value;
    }

    /** null when the cell or the measure has no value. */
    public Object get(String[] members, String measure) {
        Object[] values = cells.get(Arrays.asList(members));
        int index = Arrays.asList(measures).indexOf(measure);
        return values == null || index < 0 || values[index] == UNSET ? null : values[index];
    }

    /** True when the measure of the cell was set, to null as well. */
    public boolean isSet(String[] members, String measure) {
        Object[] values = cells.get(Arrays.asList(members));
        int index = Arrays.asList(measures).indexOf(measure);
        return values != null && index >= 0 && values[index] != UNSET;
    }

    /** Takes the cell out. */
    public void remove(String[] members) {
        cells.remove(Arrays.asList(members));
    }

    /** The members of every cell, in the order of the dimensions. */
    public List<String[]> getMembers() {
        List<String[]> result = new ArrayList<String[]>();
        for (List<String> key : cells.keySet()) {
            result.add(key.toArray(new String[0]));
        }
        return result;
    }

    /** The cells that have a value of the measure, with that value; a copy, so cells may be set while iterating. */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<Pair<MembersKey, Object>> entries = new ArrayList<Pair<MembersKey, Object>>();
        for (String[] members : getMembers()) {
            Object value = get(members, measure);
            if (value != null) {
                entries.add(new Pair<MembersKey, Object>(new MembersKey(members), value));
            }
        }
        return entries.iterator();
    }
}
