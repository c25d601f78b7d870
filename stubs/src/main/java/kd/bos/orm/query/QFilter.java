// Stand-in for the host platform's ORM query filter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.PathReader;
import kd.bos.orm.impl.Values;

/**
 * One condition "property compare value" plus the filters joined to it with and()/or(), evaluated
 * left to right. Operators: =, !=, <>, <, <=, >, >=, in, not in, like, not like (% and _),
 * is null, is not null. A comparison with a null side is false (as in SQL). A path that reaches
 * several entry rows matches when any of them matches.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern CLAUSE = Pattern.compile(
            "(?i)^\\s*([\\w.]+)\\s*(is\\s+not\\s+null|is\\s+null|not\\s+in|not\\s+like|in|like|>=|<=|<>|!=|==|=|>|<)\\s*(.*?)\\s*$");
    private static final Pattern JOINER = Pattern.compile("(?i)\\s+(and|or)\\s+");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<Object[]>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
        this.value = value;
    }

    /**
     * A filter from an expression such as "modelid = ? and starttime >= ?": clauses joined by and/or,
     * each "property operator ?" (the next parameter) or a literal ('text' or a number).
     */
    public static QFilter of(String expression, Object... params) {
        // The expression is cut at every and/or that has spaces around it, even one inside a
        // quoted literal, so a value such as 'a and b' becomes two clauses, which SQL would not
        // do; parentheses are not supported.
        Matcher joiner = JOINER.matcher(expression);
        List<String> clauses = new ArrayList<String>();
        List<String> joins = new ArrayList<String>();
        int start = 0;
        while (joiner.find()) {
            clauses.add(expression.substring(start, joiner.start()));
            joins.add(joiner.group(1).toLowerCase(Locale.ENGLISH));
            start = joiner.end();
        }
        clauses.add(expression.substring(start));
        int[] next = {0};
        QFilter result = clause(clauses.get(0), params, next);
        for (int i = 1; i < clauses.size(); i++) {
            QFilter f = clause(clauses.get(i), params, next);
            // Each clause joins the filter built so far, so "a = ? or b = ? and c = ?" reads as (a
            // or b) and c, while SQL gives and the higher precedence.
            if ("or".equals(joins.get(i - 1))) {
                result.or(f);
            } else {
                result.and(f);
            }
        }
        return result;
    }

    private static QFilter clause(String text, Object[] params, int[] next) {
        Matcher m = CLAUSE.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + text);
        }
        String op = m.group(2);
        String rhs = m.group(3);
        Object value = null;
        if ("?".equals(rhs)) {
            value = params[next[0]++];
        } else if (rhs.length() >= 2 && rhs.startsWith("'") && rhs.endsWith("'")) {
            value = rhs.substring(1, rhs.length() - 1);
        } else if (!rhs.isEmpty()) {
            value = rhs.matches("-?\\d+") ? (Object) Long.valueOf(rhs) : rhs;
        }
        return new QFilter(m.group(1), op, value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The filter with its nested filters as Base64 text of its Java serialized form.
     */
    public String toSerializedString() {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the row satisfies this filter and the ones joined to it. */
    public boolean matches(DynamicObject row) {
        return matches(row, Collections.<String, Object>emptyMap());
    }

    /** Same, with entry rows fixed by a query (entry path prefix -> entry row). */
    public boolean matches(DynamicObject row, Map<String, Object> fixedEntries) {
        boolean result = test(row, fixedEntries);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row, fixedEntries);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean test(DynamicObject row, Map<String, Object> fixedEntries) {
        if (property.matches("-?\\d+")) {
            // a number in place of the property compares that number, as in SQL ("1 = 1")
            return testValue(Long.valueOf(property));
        }
        for (Object actual : PathReader.read(row, property, fixedEntries)) {
            if (testValue(Values.plain(actual))) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object actual) {
        if ("is null".equals(cp)) {
            return actual == null;
        }
        if ("is not null".equals(cp)) {
            return actual != null;
        }
        // A null value with = or == matches a null field, and with != or <> it matches a non-null
        // one, whereas in SQL a comparison with NULL is never true.
        if (value == null && ("=".equals(cp) || "==".equals(cp))) {
            return actual == null;
        }
        if (value == null && ("!=".equals(cp) || "<>".equals(cp))) {
            return actual != null;
        }
        if (actual == null) {
            return false;
        }
        if ("in".equals(cp)) {
            return inValues(actual);
        }
        if ("not in".equals(cp)) {
            return !inValues(actual);
        }
        if ("like".equals(cp)) {
            return like(actual);
        }
        if ("not like".equals(cp)) {
            return !like(actual);
        }
        Integer c = Values.compare(actual, value);
        if (c == null) {
            return false;
        }
        int r = c.intValue();
        if ("=".equals(cp) || "==".equals(cp)) {
            return r == 0;
        }
        if ("!=".equals(cp) || "<>".equals(cp)) {
            return r != 0;
        }
        if ("<".equals(cp)) {
            return r < 0;
        }
        if ("<=".equals(cp)) {
            return r <= 0;
        }
        if (">".equals(cp)) {
            return r > 0;
        }
        if (">=".equals(cp)) {
            return r >= 0;
        }
        throw new IllegalArgumentException("unsupported filter operator: " + cp);
    }

    private boolean inValues(Object actual) {
        for (Object candidate : listOf(value)) {
            if (Values.same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> listOf(Object value) {
        List<Object> result = new ArrayList<Object>();
        if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }

    private boolean like(Object actual) {
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(value).toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
