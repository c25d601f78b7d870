// Stand-in for the host platform's data set, kept in memory (rows of values in RowMeta order).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Iterating reads the rows once, in order. The rows list is the base that further operations
 * (filter, select, groupBy, join, orderBy, union, copy) can build new data sets from.
 */
public class MemoryDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    public MemoryDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<Object[]>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(position++).clone());
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet updateFields(String[] fields, String[] expressions) {
        List<Object[]> result = remainingRows();
        for (Object[] row : result) {
            Object[] before = row.clone();
            for (int i = 0; i < fields.length; i++) {
                row[rowMeta.getFieldIndex(fields[i])] = new Expression(expressions[i], rowMeta, before).parse();
            }
        }
        return new MemoryDataSet(rowMeta, result);
    }

    @Override
    public DataSet orderBy(String[] items) {
        List<Object[]> result = remainingRows();
        Comparator<Object[]> order = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            final int index = rowMeta.getFieldIndex(parts[0]);
            final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> {
                int c = compare(a[index], b[index]);
                return desc ? -c : c;
            };
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            result.sort(order);
        }
        return new MemoryDataSet(rowMeta, result);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public DataSet filter(FilterFunction filter) {
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object[] row : remainingRows()) {
            if (filter.test(new ArrayRow(rowMeta, row))) {
                result.add(row);
            }
        }
        return new MemoryDataSet(rowMeta, result);
    }

    @Override
    public DataSet filter(String expression) {
        final String[] parts = expression.trim().split("\\s*(==|!=|<>|<=|>=|=|<|>)\\s*", 2);
        String rest = expression.trim().substring(parts[0].length()).trim();
        final String op = rest.substring(0, rest.length() - parts[1].length()).trim();
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object[] row : remainingRows()) {
            int c = compare(operand(parts[0], row), operand(parts[1], row));
            boolean keep = "=".equals(op) || "==".equals(op) ? c == 0 : "!=".equals(op) || "<>".equals(op) ? c != 0
                    : "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
            if (keep) {
                result.add(row);
            }
        }
        return new MemoryDataSet(rowMeta, result);
    }

    /** A field's value in the row, else the literal: quoted text or a number. */
    private Object operand(String text, Object[] row) {
        int index = rowMeta.getFieldIndex(text);
        if (index >= 0) {
            return row[index];
        }
        if (text.length() >= 2 && (text.startsWith("'") || text.startsWith("\"")) && text.endsWith(text.substring(0, 1))) {
            return text.substring(1, text.length() - 1);
        }
        return new BigDecimal(text);
    }

    @Override
    public DataSet select(String fields) {
        List<String> names = new ArrayList<String>();
        List<Integer> from = new ArrayList<Integer>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
            int index = rowMeta.getFieldIndex(parts[0]);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + parts[0]);
            }
            from.add(index);
            names.add(parts[parts.length - 1]);
        }
        Field[] selected = new Field[names.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = new Field(names.get(i), rowMeta.getField(from.get(i)).getDataType());
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for (; position < rows.size(); position++) {
            Object[] row = rows.get(position);
            Object[] one = new Object[selected.length];
            for (int i = 0; i < one.length; i++) {
                one[i] = row[from.get(i)];
            }
            result.add(one);
        }
        return new MemoryDataSet(new RowMeta(selected), result);
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(rowMeta, remainingRows());
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(final String[] fields) {
        final String[] keys = fields == null ? new String[0] : fields;
        final List<String[]> sums = new ArrayList<String[]>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                return sum(field, field);
            }

            @Override
            public GroupbyDataSet sum(String field, String alias) {
                sums.add(new String[]{field, alias, "sum"});
                return this;
            }

            @Override
            public GroupbyDataSet max(String field) {
                sums.add(new String[]{field, field, "max"});
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
                for (Object[] row : remainingRows()) {
                    List<Object> key = new ArrayList<Object>();
                    for (String field : keys) {
                        key.add(row[rowMeta.getFieldIndex(field)]);
                    }
                    Object[] out = groups.get(key);
                    if (out == null) {
                        out = new Object[keys.length + sums.size()];
                        for (int i = 0; i < keys.length; i++) {
                            out[i] = key.get(i);
                        }
                        for (int i = 0; i < sums.size(); i++) {
                            out[keys.length + i] = "sum".equals(sums.get(i)[2]) ? BigDecimal.ZERO : null;
                        }
                        groups.put(key, out);
                    }
                    for (int i = 0; i < sums.size(); i++) {
                        Object value = row[rowMeta.getFieldIndex(sums.get(i)[0])];
                        if (value != null && "max".equals(sums.get(i)[2])) {
                            if (out[keys.length + i] == null || compare(value, out[keys.length + i]) > 0) {
                                out[keys.length + i] = value;
                            }
                        } else if (value != null) {
                            out[keys.length + i] = ((BigDecimal) out[keys.length + i]).add(new BigDecimal(value.toString()));
                        }
                    }
                }
                Field[] outFields = new Field[keys.length + sums.size()];
                for (int i = 0; i < keys.length; i++) {
                    outFields[i] = rowMeta.getField(keys[i]);
                }
                for (int i = 0; i < sums.size(); i++) {
                    outFields[keys.length + i] = "max".equals(sums.get(i)[2])
                            ? new Field(sums.get(i)[1], rowMeta.getField(sums.get(i)[0]).getDataType())
                            : new Field(sums.get(i)[1], DataType.BigDecimalType);
                }
                return new MemoryDataSet(new RowMeta(outFields), new ArrayList<Object[]>(groups.values()));
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(final DataSet right) {
        return join(right, false);
    }

    @Override
    public JoinDataSet rightJoin(final DataSet right) {
        return join(right, true);
    }

    /** Left join, or right join when keepRight: every right row kept, with the left rows that match. */
    private JoinDataSet join(final DataSet right, final boolean keepRight) {
        final List<String[]> ons = new ArrayList<String[]>();
        final String[][] selected = new String[2][];
        return new JoinDataSet() {
            @Override
            public JoinDataSet on(String leftField, String rightField) {
                ons.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                selected[0] = leftFields;
                selected[1] = rightFields;
                return this;
            }

            @Override
            public JoinDataSet select(String[] fields) {
                List<String> leftFields = new ArrayList<String>();
                List<String> rightFields = new ArrayList<String>();
                for (String field : fields) {
                    (rowMeta.getFieldIndex(field) >= 0 ? leftFields : rightFields).add(field);
                }
                selected[0] = leftFields.toArray(new String[0]);
                selected[1] = rightFields.toArray(new String[0]);
                return this;
            }

            @Override
            public DataSet finish() {
                RowMeta rightMeta = right.getRowMeta();
                List<Object[]> rightRows = new ArrayList<Object[]>();
                while (right.hasNext()) {
                    Row row = right.next();
                    Object[] values = new Object[rightMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    rightRows.add(values);
                }
                String[] leftFields = selected[0] == null ? rowMeta.getFieldNames() : selected[0];
                String[] rightFields = selected[1] == null ? rightMeta.getFieldNames() : selected[1];
                List<Object[]> result = new ArrayList<Object[]>();
                // a right join walks the right rows and keeps those without a match, a left join the left rows
                List<Object[]> leftRows = remainingRows();
                for (Object[] outer : keepRight ? rightRows : leftRows) {
                    boolean matched = false;
                    for (Object[] inner : keepRight ? leftRows : rightRows) {
                        Object[] left = keepRight ? inner : outer;
                        Object[] other = keepRight ? outer : inner;
                        boolean same = true;
                        for (String[] on : ons) {
                            same &= compare(left[rowMeta.getFieldIndex(on[0])], other[rightMeta.getFieldIndex(on[1])]) == 0;
                        }
                        if (same) {
                            matched = true;
                            result.add(joined(left, other, leftFields, rightFields, rightMeta));
                        }
                    }
                    if (!matched) {
                        result.add(keepRight ? joined(null, outer, leftFields, rightFields, rightMeta)
                                : joined(outer, null, leftFields, rightFields, rightMeta));
                    }
                }
                Field[] fields = new Field[leftFields.length + rightFields.length];
                for (int i = 0; i < leftFields.length; i++) {
                    fields[i] = rowMeta.getField(leftFields[i]);
                }
                for (int i = 0; i < rightFields.length; i++) {
                    fields[leftFields.length + i] = rightMeta.getField(rightFields[i]);
                }
                return new MemoryDataSet(new RowMeta(fields), result);
            }
        };
    }

    private Object[] joined(Object[] left, Object[] right, String[] leftFields, String[] rightFields, RowMeta rightMeta) {
        Object[] out = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            out[i] = left == null ? null : left[rowMeta.getFieldIndex(leftFields[i])];
        }
        for (int i = 0; i < rightFields.length; i++) {
            out[leftFields.length + i] = right == null ? null : right[rightMeta.getFieldIndex(rightFields[i])];
        }
        return out;
    }

    @Override
    public DataSet topBy(int n, String[] orderItems) {
        MemoryDataSet sorted = (MemoryDataSet) orderBy(orderItems);
        return new MemoryDataSet(rowMeta, sorted.rows.subList(0, Math.min(n, sorted.rows.size())));
    }

    /** Arithmetic over numbers and the fields of one row, read left to right. */
    private static final class Expression {
        private final String text;
        private final RowMeta meta;
        private final Object[] row;
        private int at;

        Expression(String text, RowMeta meta, Object[] row) {
            this.text = text.replace(" ", "");
            this.meta = meta;
            this.row = row;
        }

        BigDecimal parse() {
            BigDecimal value = sum();
            if (at != text.length()) {
                throw new IllegalArgumentException("bad expression: " + text);
            }
            return value;
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            while (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) {
                value = text.charAt(at++) == '+' ? value.add(product()) : value.subtract(product());
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            while (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/')) {
                value = text.charAt(at++) == '*' ? value.multiply(factor()) : value.divide(factor(), MathContext.DECIMAL64);
            }
            return value;
        }

        private BigDecimal factor() {
            if (text.charAt(at) == '-') {
                at++;
                return factor().negate();
            }
            if (text.charAt(at) == '(') {
                at++;
                BigDecimal value = sum();
                at++;
                return value;
            }
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '.' || text.charAt(at) == '_')) {
                at++;
            }
            String token = text.substring(start, at);
            if (Character.isDigit(token.charAt(0))) {
                return new BigDecimal(token);
            }
            Object value = row[meta.getFieldIndex(token)];
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
    }

    /** The rows not read yet (copies), for operations that build a new data set. */
    protected List<Object[]> remainingRows() {
        List<Object[]> result = new ArrayList<Object[]>();
        for (int i = position; i < rows.size(); i++) {
            result.add(rows.get(i).clone());
        }
        return result;
    }
}
