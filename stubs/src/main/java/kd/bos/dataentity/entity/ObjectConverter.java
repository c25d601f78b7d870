// Stand-in for the host platform's value converter between property value types.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * convert(value, type, tolerant): null stays null; numbers convert leniently (Integer, Long,
 * BigDecimal, digit strings, booleans as 1/0); a reference row converts through its id. A value that
 * cannot be converted throws IllegalArgumentException, or gives null when tolerant is true.
 */
public final class ObjectConverter {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private ObjectConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean tolerant) {
        if (value == null || type == null) {
            return null;
        }
        try {
            Object result = doConvert(value, type);
            return (T) result;
        } catch (RuntimeException e) {
            if (tolerant) {
                return null;
            }
            throw e;
        }
    }

    private static Object doConvert(Object value, Class<?> type) {
        Class<?> target = boxed(type);
        if (target == String.class) {
            return toText(value);
        }
        if (target.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject && target != DynamicObject.class) {
            return doConvert(((DynamicObject) value).getPkValue(), type);
        }
        if (target == Long.class) {
            return Long.valueOf(toDecimal(value).longValue());
        }
        if (target == Integer.class) {
            return Integer.valueOf(toDecimal(value).intValue());
        }
        if (target == Short.class) {
            return Short.valueOf(toDecimal(value).shortValue());
        }
        if (target == Double.class) {
            return Double.valueOf(toDecimal(value).doubleValue());
        }
        if (target == Float.class) {
            return Float.valueOf(toDecimal(value).floatValue());
        }
        if (target == BigDecimal.class) {
            return toDecimal(value);
        }
        if (target == BigInteger.class) {
            return toDecimal(value).toBigInteger();
        }
        if (target == Boolean.class) {
            return toBoolean(value);
        }
        if (target == Date.class) {
            return toDate(value);
        }
        if (target == ILocaleString.class || target == LocaleString.class) {
            return new LocaleString(toText(value));
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        return type;
    }

    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : toText(pk);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    /** Numeric value of a number, a digit string or a boolean (1/0). */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return BigDecimal.ZERO;
            }
            return new BigDecimal(s);
        }
        throw new IllegalArgumentException("not a number: " + value);
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Number) {
            return Boolean.valueOf(toDecimal(value).signum() != 0);
        }
        String s = value.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if (s.isEmpty() || "0".equals(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + value);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) value).toInstant());
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim().replace('T', ' ');
            for (String pattern : DATE_PATTERNS) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }
}
