// Stand-in for the host platform's ORM value comparison (numbers, dates, booleans, references, text).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;

/**
 * Numbers compare numerically across Integer/Long/BigDecimal and digit strings; dates as dates; a
 * reference row compares through its id; everything else as text.
 */
public final class Values {

    private static final Pattern NUMBER = Pattern.compile("\\s*-?\\d+(\\.\\d+)?\\s*");

    private Values() {
    }

    /** Negative, zero or positive; null when either side is null. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = ObjectConverter.convert(a, Boolean.class, true);
            Boolean y = ObjectConverter.convert(b, Boolean.class, true);
            if (x != null && y != null) {
                return Integer.valueOf(x.compareTo(y));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = ObjectConverter.convert(a, Date.class, true);
            Date y = ObjectConverter.convert(b, Date.class, true);
            if (x != null && y != null) {
                return Integer.valueOf(Long.compare(x.getTime(), y.getTime()));
            }
        }
        if (numeric(a) && numeric(b) && (a instanceof Number || b instanceof Number)) {
            BigDecimal x = ObjectConverter.toDecimal(a);
            BigDecimal y = ObjectConverter.toDecimal(b);
            return Integer.valueOf(x.compareTo(y));
        }
        return Integer.valueOf(a.toString().compareTo(b.toString()));
    }

    public static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c.intValue() == 0;
    }

    /** The comparable form of a value: a reference row becomes its id, multi-language text its string. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean numeric(Object value) {
        return value instanceof Number || (value instanceof CharSequence && NUMBER.matcher((CharSequence) value).matches());
    }
}
