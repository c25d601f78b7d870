// Stand-in for the host platform's data set column types.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    StringType,
    IntegerType,
    LongType,
    BigDecimalType,
    DoubleType,
    BooleanType,
    DateType,
    AnyType;

    /** The column type that fits a value (AnyType for null or anything else). */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Integer || value instanceof Short) {
            return IntegerType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof Double || value instanceof Float) {
            return DoubleType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }
}
