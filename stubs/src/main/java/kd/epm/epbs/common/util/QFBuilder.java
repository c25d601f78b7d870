// Stand-in for the sibling library's query condition builder: conditions joined with AND, or ORed to the last one.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    /** Adds the condition with AND; a null condition adds nothing. */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** Joins the condition with OR to the last one (or adds it when there is none). */
    public QFBuilder or(QFilter filter) {
        if (filters.isEmpty()) {
            return add(filter);
        }
        filters.get(filters.size() - 1).or(filter);
        return this;
    }

    public int size() {
        return filters.size();
    }

    /** All conditions as one filter; null when there is none. */
    public QFilter toFilter() {
        QFilter joined = null;
        for (QFilter filter : filters) {
            joined = joined == null ? filter : joined.and(filter);
        }
        return joined;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
