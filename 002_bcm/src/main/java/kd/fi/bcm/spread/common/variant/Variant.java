package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * A value of a sheet expression with its type code. Whole numbers are kept as BigInteger and
 * floats as Double. The operators dispatch on the left operand's type: Double and BigDecimal have
 * their own operator classes, an error operand fails every operator, and any other left value
 * that reads as a number takes part as a BigDecimal.
 */
public class Variant implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Type codes. VT_ERROR and every code above it count as an error in operators() and operand().
     */
    public static final int VT_EMPTY = 0;
    public static final int VT_CHAR = 7;
    public static final int VT_BOOLEAN = 8;
    public static final int VT_BIGINTEGER = 9;
    public static final int VT_BIGDECIMAL = 10;
    public static final int VT_STRING = 11;
    public static final int VT_DATE = 12;
    public static final int VT_DOUBLE = 13;
    public static final int VT_OBJECT = 14;
    public static final int VT_VARIANT = 15;
    public static final int VT_ERROR = 512;

    /**
     * One instance of each operator class serves every Variant.
     */
    private static final VarBase VAR_DOUBLE = new VarDouble();
    private static final VarBase VAR_BIGDECIMAL = new VarBigDecimal();
    private static final VarBase VAR_ERROR = new VarError();

    private Object value;
    private int vt;

    public Variant() {
    }

    public Variant(Object value) {
        setObject(value);
    }

    public Object getValue() {
        return value;
    }

    public int getVt() {
        return vt;
    }

    public void setObject(Object value, int vt) {
        this.value = value;
        this.vt = vt;
    }

    public void setObject(Object value) {
        if (value == null) {
            setObject(null, VT_EMPTY);
        } else if (value instanceof Variant) {
            // A nested Variant is kept as is, not unwrapped. isNull, isNumeric, toBigDecimal and
            // operand follow it down.
            setObject(value, VT_VARIANT);
        } else if (value instanceof Double || value instanceof Float) {
            // A Float widens to double, so 0.1f becomes 0.10000000149011612.
            setObject(((Number) value).doubleValue(), VT_DOUBLE);
        } else if (value instanceof BigDecimal) {
            setObject(value, VT_BIGDECIMAL);
        } else if (value instanceof BigInteger) {
            setObject(value, VT_BIGINTEGER);
        } else if (value instanceof Number) {
            // Other Number types are cut to their long value, so a fraction they hold is lost.
            setObject(BigInteger.valueOf(((Number) value).longValue()), VT_BIGINTEGER);
        } else if (value instanceof String) {
            setObject(value, VT_STRING);
        } else if (value instanceof Boolean) {
            setObject(value, VT_BOOLEAN);
        } else if (value instanceof Character) {
            setObject(value, VT_CHAR);
        } else if (value instanceof Date) {
            setObject(value, VT_DATE);
        } else {
            setObject(value, VT_OBJECT);
        }
    }

    public void setVariant(Variant other) {
        // The value is shared, not copied, so a mutable value such as a Date is seen by both
        // variants.
        setObject(other.value, other.vt);
    }

    /** Whether the value is empty (null). */
    public boolean isNull() {
        // Only the empty code counts as null, so an empty string is not null.
        return vt == VT_EMPTY || vt == VT_VARIANT && ((Variant) value).isNull();
    }

    /** Whether the value is a number or text that parses as one. */
    public boolean isNumeric() {
        // The out variant is thrown away, so only the answer remains.
        return isNumeric(new Variant());
    }

    /**
     * Writes the numeric form of this value into out: numbers as they are, text that parses as a
     * number as a BigDecimal. False, with out untouched, for anything else.
     */
    public boolean isNumeric(Variant out) {
        switch (vt) {
            case VT_BIGINTEGER:
            case VT_BIGDECIMAL:
            case VT_DOUBLE:
                // out takes this value and type, so a Double stays a Double.
                out.setVariant(this);
                return true;
            case VT_STRING:
                try {
                    // Text is trimmed, and BigDecimal accepts exponents, so " 1e3 " passes as
                    // 1E+3.
                    out.setObject(new BigDecimal(((String) value).trim()), VT_BIGDECIMAL);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case VT_VARIANT:
                return ((Variant) value).isNumeric(out);
            default:
                return false;
        }
    }

    /**
     * Empty is 0, a boolean 1 or 0, a character its code, a date its epoch milliseconds.
     */
    public BigDecimal toBigDecimal() {
        switch (vt) {
            case VT_EMPTY:
                return BigDecimal.ZERO;
            case VT_CHAR:
                return BigDecimal.valueOf((Character) value);
            case VT_BOOLEAN:
                return BigDecimal.valueOf(Util.booleanToInt((Boolean) value));
            case VT_BIGINTEGER:
                return new BigDecimal((BigInteger) value);
            case VT_BIGDECIMAL:
                return (BigDecimal) value;
            case VT_STRING:
                // Text that is no number throws NumberFormatException here, not error 64.
                return new BigDecimal(((String) value).trim());
            case VT_DATE:
                return BigDecimal.valueOf(((Date) value).getTime());
            case VT_DOUBLE:
                // Going through Double.toString keeps 0.1 as 0.1 instead of its binary expansion.
                return new BigDecimal(Double.toString((Double) value));
            case VT_VARIANT:
                return ((Variant) value).toBigDecimal();
            default:
                // Not reached, because goError always throws.
                ExprErr.goError(64L, "not a number: " + value);
                return null;
        }
    }

    public double doubleValue() {
        // A Double is returned directly. Every other type goes through toBigDecimal, which may
        // throw.
        return vt == VT_DOUBLE ? (Double) value : toBigDecimal().doubleValue();
    }

    public float floatValue() {
        return (float) doubleValue();
    }

    private VarBase operators() {
        if (vt >= VT_ERROR) {
            return VAR_ERROR;
        }
        // Reached only for Double and BigDecimal once operand() has run.
        return vt == VT_DOUBLE ? VAR_DOUBLE : VAR_BIGDECIMAL;
    }

    /**
     * The left operand the operators get: this one, or its number when it is of a type without
     * operators of its own; text that is no number fails with error 64.
     */
    private Variant operand() throws SyntaxErrorException {
        // These types already have operators of their own and pass through unchanged.
        if (vt == VT_DOUBLE || vt == VT_BIGDECIMAL || vt >= VT_ERROR) {
            return this;
        }
        if (vt == VT_VARIANT) {
            return ((Variant) value).operand();
        }
        Variant number = new Variant();
        // Text goes through isNumeric, so a non-number fails with code 64. Empty, boolean, char
        // and date values become their toBigDecimal numbers, e.g. true becomes 1.
        if (vt == VT_STRING && !isNumeric(number)) {
            ExprErr.goError(64L, "not a number: " + value);
        } else if (vt != VT_STRING) {
            number.setObject(toBigDecimal(), VT_BIGDECIMAL);
        }
        return number;
    }

    public void add(Variant right, Variant result) throws SyntaxErrorException {
        // Only the left operand is converted before dispatch. right is passed on unchanged.
        Variant left = operand();
        left.operators().add(left, right, result);
    }

    public void subtract(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().subtract(left, right, result);
    }

    public void multiply(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().multiply(left, right, result);
    }

    public void divide(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().divide(left, right, result);
    }

    public void mod(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().mod(left, right, result);
    }

    public void and(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().and(left, right, result);
    }

    public void or(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().or(left, right, result);
    }

    public void xor(Variant right, Variant result) throws SyntaxErrorException {
        Variant left = operand();
        left.operators().xor(left, right, result);
    }

    /**
     * Shorthand that writes the answer into a fresh Variant.
     */
    public Variant add(Variant right) throws SyntaxErrorException {
        Variant result = new Variant();
        add(right, result);
        return result;
    }

    public Variant multiply(Variant right) throws SyntaxErrorException {
        Variant result = new Variant();
        multiply(right, result);
        return result;
    }

    @Override
    public String toString() {
        // Plain form, so 1E+3 prints as "1000".
        if (vt == VT_BIGDECIMAL) {
            return ((BigDecimal) value).toPlainString();
        }
        // An empty value prints as "".
        return value == null ? "" : value.toString();
    }
}
