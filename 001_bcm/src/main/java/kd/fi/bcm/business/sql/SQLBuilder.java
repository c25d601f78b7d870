package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A query of a model's cube: the measures and dimensions (by number) to return and the members each
 * dimension is filtered to (one filter per dimension, in the order they were added), and whether
 * dynamically calculated members are left out.
 */
public class SQLBuilder {

    private final String cubecatalog;
    private final List<String> measures = new ArrayList<>(4);
    private final List<String> selectFields = new ArrayList<>(16);
    /**
     * Filters keep the order they were added in; a dimension replaced through addFilter moves to
     * the end.
     */
    private final List<Pair<String, String[]>> filters = new ArrayList<>(16);
    private boolean excludeDynaData;

    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    /**
     * Appended in the order given; the same measure added twice is kept twice.
     */
    public void addMeasures(String... measures) {
        for (String measure : measures) {
            this.measures.add(measure);
        }
    }

    public List<String> getMeasures() {
        return measures;
    }

    /**
     * Appended; duplicates are not removed.
     */
    public void addSelectField(String... fields) {
        for (String field : fields) {
            selectFields.add(field);
        }
    }

    public String[] getSelectField() {
        // A new array, so changing it leaves the builder's fields as they are.
        return selectFields.toArray(new String[0]);
    }

    /**
     * Filters the dimension to the members, replacing an earlier filter of the same dimension.
     */
    public void addFilter(String dimension, String... members) {
        // Removing the earlier filter first keeps the rule of one filter per dimension; it changes
        // the order, e.g. [A, B], adding A gives [B, A].
        filters.removeIf(pair -> pair.p1.equals(dimension));
        filters.add(new Pair<>(dimension, members));
    }

    /**
     * The filters as (dimension, members); callers may change the list.
     */
    public List<Pair<String, String[]>> getFilters() {
        // The live list: changes made by a caller reach the query, and they can bypass the
        // one-filter-per-dimension rule.
        return filters;
    }

    /**
     * Leaves dynamically calculated members out; the cube keeps only stored cells, so there is
     * nothing to leave out there.
     */
    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }
}
