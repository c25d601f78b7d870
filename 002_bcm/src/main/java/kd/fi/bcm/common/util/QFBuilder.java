package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions: add and and join them with AND, or joins a condition with OR to the
 * last one.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(List<QFilter> filters) {
        // The conditions are copied in; the given list itself is not kept.
        this.filters.addAll(filters);
        return this;
    }

    /** The conditions built so far. */
    public List<QFilter> toList() {
        // This is a copy, so changing the returned list does not change the builder.
        return new ArrayList<>(filters);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder or(String property, String cp, Object value) {
        QFilter filter = new QFilter(property, cp, value);
        if (filters.isEmpty()) {
            // With no condition yet, the OR condition simply becomes the first one.
            filters.add(filter);
        } else {
            // OR joins only with the last condition: add(a).add(b).or(c) gives a AND (b OR c).
            filters.set(filters.size() - 1, filters.get(filters.size() - 1).or(filter));
        }
        return this;
    }

    /**
     * All conditions of the other builder become one more AND condition here; an empty builder adds
     * nothing.
     */
    public QFBuilder and(QFBuilder other) {
        QFilter joined = null;
        for (QFilter filter : other.filters) {
            // The other builder's conditions are joined with AND into one condition, so a later
            // or(...) joins with that whole group.
            joined = joined == null ? filter : joined.and(filter);
        }
        if (joined != null) {
            filters.add(joined);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
