// Stand-in for the host platform's data set: rows with a row layout, read once by iterating.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** Whether no row is left to read. */
    boolean isEmpty();

    /**
     * A new data set of the rows left, each field set to its expression: arithmetic (+ - * /,
     * brackets) over numbers and the row's fields.
     */
    DataSet updateFields(String[] fields, String[] expressions);

    /** The rows left, sorted by items "field [asc|desc]"; nulls first. */
    DataSet orderBy(String[] items);

    DataSet filter(FilterFunction filter);

    /** The rows left for which the comparison "operand op operand" holds (op one of = == != <> < <= > >=; an operand is a field or a literal). */
    DataSet filter(String expression);

    /** A new data set of the rows left with the fields "a, b c, d as e" (c, e the new names). */
    DataSet select(String fields);

    /** A new data set over the rows left, leaving this one unread. */
    DataSet copy();

    /** Reads the rows left and counts those with a value in the field (each value once when distinct). */
    default int count(String field, boolean distinct) {
        java.util.Set<Object> seen = new java.util.HashSet<Object>();
        int count = 0;
        while (hasNext()) {
            Object value = next().get(field);
            if (value != null && (!distinct || seen.add(value))) {
                count++;
            }
        }
        return count;
    }

    /** The whole set as one group. */
    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    /** Every row left kept, with the right rows that match (nulls when none match). */
    JoinDataSet leftJoin(DataSet right);

    /** Every right row kept, with the rows left here that match (nulls when none match). */
    JoinDataSet rightJoin(DataSet right);

    /** The first n rows after sorting by the items. */
    DataSet topBy(int n, String[] orderItems);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
