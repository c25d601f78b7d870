// Stand-in for the host platform's OLAP connection: one in-memory cube per cube number, read with
// dimension filters and written with save commands.
package kd.bos.olap.dataSources;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;

public class OlapConnection implements AutoCloseable {

    /** cube -> (dimension -> member of a cell) -> (measure -> value). */
    private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES =
            new HashMap<String, Map<Map<String, String>, Map<String, Object>>>();

    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    /** Drops the data of every cube. */
    public static synchronized void clearAll() {
        CUBES.clear();
    }

    /**
     * The cells whose members pass every filter, on all dimensions the cube's cells have, with
     * the given measures.
     */
    public CellSet query(String[] measures, List<DimensionFilterItem> filters) {
        synchronized (OlapConnection.class) {
            Set<String> dimensions = new LinkedHashSet<String>();
            for (Map<String, String> members : cube().keySet()) {
                dimensions.addAll(members.keySet());
            }
            String[] dims = dimensions.toArray(new String[0]);
            CellSet result = new CellSet(dims, measures);
            for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cube().entrySet()) {
                if (passes(cell.getKey(), filters)) {
                    String[] members = new String[dims.length];
                    for (int i = 0; i < dims.length; i++) {
                        members[i] = cell.getKey().get(dims[i]);
                    }
                    for (String measure : measures) {
                        if (cell.getValue().get(measure) != null) {
                            result.set(members, measure, cell.getValue().get(measure));
                        }
                    }
                }
            }
            return result;
        }
    }

    private static boolean passes(Map<String, String> members, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem filter : filters) {
            if (!filter.accepts(members.get(filter.getName()))) {
                return false;
            }
        }
        return true;
    }

    /** Writes the cells: a cell with the same members gets the new measure values. */
    public void save(SaveCommandInfo info, CellSet cells) {
        synchronized (OlapConnection.class) {
            String[] dims = cells.getDimensions();
            for (String[] members : cells.getMembers()) {
                Map<String, String> key = new LinkedHashMap<String, String>();
                for (int i = 0; i < dims.length; i++) {
                    key.put(dims[i], members[i]);
                }
                Map<String, Object> values = cube().get(key);
                if (values == null) {
                    values = new LinkedHashMap<String, Object>();
                    cube().put(key, values);
                }
                for (String measure : cells.getMeasures()) {
                    Object value = cells.get(members, measure);
                    if (value != null) {
                        values.put(measure, value);
                    }
                }
            }
        }
    }

    private Map<Map<String, String>, Map<String, Object>> cube() {
        Map<Map<String, String>, Map<String, Object>> cells = CUBES.get(cubeName);
        if (cells == null) {
            cells = new LinkedHashMap<Map<String, String>, Map<String, Object>>();
            CUBES.put(cubeName, cells);
        }
        return cells;
    }

    @Override
    public void close() {
    }
}
