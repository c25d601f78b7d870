/*
 * Tests Variant arithmetic on mixed operand types: Double, BigDecimal, Integer, BigInteger,
 * String, null, plain Object and a VT_ERROR variant. Each case checks the Java type and value of
 * the result, or the error code carried by the SyntaxErrorException. A separate test covers the
 * sort order ChinaComparator gives Chinese names.
 */
package kd.fi.bcm.spread.common.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VariantTest {

    /**
     * Builds fresh Variants for both operands and the result, then picks the operation by its
     * symbol. Any symbol not listed falls through to and, which is how "&" reaches it.
     */
    private static Object apply(String op, Object left, Object right) {
        Variant result = new Variant();
        Variant l = new Variant(left);
        Variant r = new Variant(right);
        switch (op) {
            case "+": l.add(r, result); break;
            case "-": l.subtract(r, result); break;
            case "*": l.multiply(r, result); break;
            case "/": l.divide(r, result); break;
            case "%": l.mod(r, result); break;
            default: l.and(r, result); break;
        }
        return result.getValue();
    }

    @Test
    void doubleOperandsKeepExactDecimalsAgainstDecimals() {
        // A double combined with a BigDecimal gives an exact BigDecimal 0.3, not the binary double
        // sum.
        assertEquals(new BigDecimal("0.3"), apply("+", 0.1, new BigDecimal("0.2")));
        assertEquals(new BigDecimal("1.3"), apply("-", 1.5, "0.2"));
        assertEquals(2.5, apply("/", 5.0, 2));
        // With a BigDecimal divisor, 1/3 comes out with 16 decimal places.
        assertEquals(new BigDecimal("0.3333333333333333"), apply("/", 1.0, new BigDecimal("3")));
        assertEquals(BigInteger.valueOf(1), apply("&", 5.9, new BigDecimal("3.7")));
        // A whole-number divisor of a remainder keeps its full value.
        assertEquals(2.0, apply("%", 16777219.0, BigInteger.valueOf(16777217L)));
    }

    @Test
    void divisionByZeroAndUnsupportedTypesFail() {
        // null is refused as a divisor just like the zero values, and all four give code 2.
        for (Object zero : Arrays.asList(0, new BigDecimal("0.00"), 0.0, null)) {
            SyntaxErrorException e = assertThrows(SyntaxErrorException.class, () -> apply("/", 1.0, zero));
            assertEquals(2L, e.getCode());
        }
        assertEquals(2L, assertThrows(SyntaxErrorException.class, () -> apply("%", 1.0, 0.0)).getCode());
        // Code 64 covers each unsupported operand: a plain Object, a variant tagged VT_ERROR, and
        // text that is not a number ("abc").
        assertEquals(64L, assertThrows(SyntaxErrorException.class, () -> apply("+", 1.0, new Object())).getCode());
        Variant error = new Variant();
        error.setObject("bad", Variant.VT_ERROR);
        assertEquals(64L, assertThrows(SyntaxErrorException.class, () -> error.add(new Variant(1))).getCode());
        assertEquals(64L, assertThrows(SyntaxErrorException.class, () -> apply("+", "abc", 1)).getCode());
    }

    @Test
    void decimalsAddNumbersAndConcatenateText() {
        assertEquals(new BigDecimal("5"), apply("+", new BigDecimal("2"), "3"));
        // Numeric text such as "3" is added to a BigDecimal, but text such as "x" is concatenated
        // instead.
        assertEquals("2x", apply("+", new BigDecimal("2"), "x"));
        assertEquals(new BigDecimal("0.6666666666666667"), apply("/", 2, 3));
        // setScale(0) without a rounding mode succeeds only if the product is already a whole
        // value, here 2.5 × 100 = 250.
        assertEquals(new BigDecimal("250"), new Variant(2.5).multiply(new Variant(Math.pow(10, 2))).toBigDecimal().setScale(0));
    }

    @Test
    void chineseTextSortsByPinyin() {
        List<String> names = Arrays.asList("张三", "李四", "王五", "阿姨");
        names.sort(ChinaComparator.getInstance());
        // The expected order puts 阿姨 first and 张三 last. The next line checks that a name compares
        // equal to itself (0).
        assertEquals(Arrays.asList("阿姨", "李四", "王五", "张三"), names);
        assertTrue(ChinaComparator.getInstance().compare("张三", "张三") == 0);
    }
}
