package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of a model's cube: the measures and dimensions (by number) to return and the members each
 * dimension is filtered to.
 */
public class SQLBuilder {

    private final String cubecatalog;
    private final List<String> measures = new ArrayList<>(4);
    private final List<String> selectFields = new ArrayList<>(16);
    private final Map<String, String[]> filters = new LinkedHashMap<>(16);

    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    public void addMeasures(String... measures) {
        for (String measure : measures) {
            this.measures.add(measure);
        }
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addSelectField(String... fields) {
        for (String field : fields) {
            selectFields.add(field);
        }
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public void addFilter(String dimension, String... members) {
        filters.put(dimension, members);
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }
}
