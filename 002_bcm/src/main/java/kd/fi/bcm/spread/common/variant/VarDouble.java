/*
 * Implements the binary arithmetic and bitwise operators for a Variant whose left operand holds a
 * Double, choosing how to combine it by the right operand's type tag from getVt(). Each method
 * unboxes the left value and returns without writing result when the right tag is 512 or above.
 * Otherwise it switches on the tag. Plain numeric tags go to the matching Util helper. Decimal and
 * numeric-string tags are computed in BigDecimal or BigInteger and stored under tag 10 or 9. A
 * tag-15 right operand is unwrapped and the call re-dispatched through left, and unlisted tags
 * report error 64 through ExprErr.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * Declares no fields of its own, so every input arrives through the three Variant arguments and
 * every output is written into result.
 */
class VarDouble extends VarBase {

    /**
     * Adds right to the Double in left. Tag 0 copies left into result unchanged, so 2.5 plus an
     * empty value gives 2.5. Tags 7, 8, 9, 12 and 13 are reduced to a primitive and summed by
     * Util.add.
     */
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // Requires left to hold a non-null Double; any other value fails this cast or its unboxing
        // before the right operand is looked at.
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 0:
                result.setVariant(left);
                break;
            case 7:
                char charval = (char) right.getValue();
                Util.add(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.add(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                // BigInteger.doubleValue rounds past 2^53, so 9007199254740993 is added as
                // 9007199254740992, and values beyond the double range become infinity.
                double rightv = iby.doubleValue();
                Util.add(leftval, rightv, result);
                break;
            case 10:
                BigDecimal numRight = (BigDecimal) right.getValue();
                // Double.toString gives the shortest decimal that round-trips, so 0.1 enters as
                // exactly 0.1 rather than its binary expansion, and 0.1 plus BigDecimal 0.2 yields
                // exactly 0.3. A NaN or infinite left makes the BigDecimal constructor throw
                // NumberFormatException.
                numRight = numRight.add(new BigDecimal(Double.toString(leftval)));
                result.setObject(numRight, 10);
                break;
            case 11:
                String strRight = (String) right.getValue();
                // The string must parse as a BigDecimal, such as "12.5"; text like "abc" throws
                // NumberFormatException instead of reaching ExprErr, and the sum is tagged 10, not
                // as a string.
                BigDecimal strInRight = new BigDecimal(strRight);
                strInRight = strInRight.add(new BigDecimal(Double.toString(leftval)));
                result.setObject(strInRight, 10);
                break;
            case 12:
                Date by = (Date) right.getValue();
                // The date enters as its getTime() value, milliseconds since the epoch.
                Util.add(leftval, by.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.add(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                // Tag 15 carries another Variant; the operation restarts through left with that
                // inner value, peeling one wrapper per call.
                left.add(resultv, result);
                break;
            default:
                // Any tag not listed, such as 1 to 6, 14 or 16 to 511, ends here with error 64 and
                // a localized unsupported-type message.
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Subtracts right from the Double in left with the same tag handling as add, always as leftval
     * minus right, so 10.0 minus BigDecimal 2.5 gives 7.5 under tag 10.
     */
    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 0:
                result.setVariant(left);
                break;
            case 7:
                char charval = (char) right.getValue();
                Util.subtract(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.subtract(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                double rightv = iby.doubleValue();
                Util.subtract(leftval, rightv, result);
                break;
            case 10:
                BigDecimal by = (BigDecimal) right.getValue();
                result.setObject((new BigDecimal(Double.toString(leftval))).subtract(by), 10);
                break;
            case 11:
                String strRight = (String) right.getValue();
                BigDecimal strInRight = new BigDecimal(strRight);
                result.setObject((new BigDecimal(Double.toString(leftval))).subtract(strInRight), 10);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.subtract(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.subtract(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.subtract(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Multiplies the Double in left by right. Unlike add and subtract, an empty right does not
     * copy left but yields zero, so 7.5 times an empty value is 0.0.
     */
    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 0:
                // BigDecimal.valueOf(0.0) gives 0.0 with scale 1, stored under the decimal tag.
                result.setObject(BigDecimal.valueOf(0.0), 10);
                break;
            case 7:
                char charval = (char) right.getValue();
                Util.multiply(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.multiply(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                double rightv = iby.doubleValue();
                Util.multiply(leftval, rightv, result);
                break;
            case 10:
                BigDecimal by = (BigDecimal) right.getValue();
                // The product is exact: 0.1 times BigDecimal 3 is 0.3, where double multiplication
                // gives 0.30000000000000004.
                result.setObject(((new BigDecimal(Double.toString(leftval))).multiply(by)), 10);
                break;
            case 11:
                String strRight = (String) right.getValue();
                BigDecimal strInRight = new BigDecimal(strRight);
                result.setObject((new BigDecimal(Double.toString(leftval))).multiply(strInRight), 10);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.multiply(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.multiply(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.multiply(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Divides the Double in left by right. The zero checks here cover only an empty right and a
     * zero decimal or string; the other tags pass the divisor straight to Util.divide.
     */
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            // An empty divisor counts as zero.
            case 0:
                // Error 2 is reported without a message, the same code used below for a zero
                // decimal divisor.
                ExprErr.goError(2L, null);
                break;
            case 7:
                char charval = (char) right.getValue();
                Util.divide(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.divide(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                Util.divide(leftval, iby.doubleValue(), result);
                break;
            // Decimal divisors give a decimal quotient of 16 places, rounded half up, as for a
            // decimal left operand.
            case 10:
            case 11:
                // Both tags go through right.toBigDecimal(), so a numeric string is divided just
                // like a decimal.
                BigDecimal by = right.toBigDecimal();
                // signum() is used because BigDecimal.equals compares scale too, so 0.00 would not
                // equal BigDecimal.ZERO.
                if (by.signum() == 0) {
                    ExprErr.goError(2L, null);
                }
                // Example: 1.0 divided by 3 gives 0.3333333333333333, and 2.0 divided by 3 gives
                // 0.6666666666666667 because the seventeenth digit rounds the last place up.
                result.setObject(new BigDecimal(Double.toString(leftval)).divide(by, 16, BigDecimal.ROUND_HALF_UP), 10);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.divide(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.divide(leftval, db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.divide(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Computes the remainder of the Double in left by right. With no tag 0 case, an empty right
     * falls to error 64 instead of being copied or treated as zero.
     */
    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 7:
                char charval = (char) right.getValue();
                Util.mod(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.mod(leftval, rightval, result);
                break;
            case 9:
                // Tags 9 and 10 are both reduced to double here, whereas add, subtract, multiply
                // and divide keep a decimal right operand in BigDecimal.
                double fby = right.doubleValue();
                Util.mod(leftval, fby, result);
                break;
            case 10:
                double rightv = right.doubleValue();
                Util.mod(leftval, rightv, result);
                break;
            case 11:
                // convert the string to a numeric variant and retry
                Variant vright = new Variant();

                // isNumeric decides whether the string is usable and supplies vright, and mod then
                // recurses on vright's own tag. A failing string reports error 64 instead of
                // throwing NumberFormatException as the string cases of the other methods do.
                if (right.isNumeric(vright)) {
                    mod(left, vright, result);
                } else {
                    ExprErr.goError(64L,
                            ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                    "fi-bcm-common"));
                }

                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.mod(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.mod(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.mod(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Bitwise AND of the Double in left with right. Like mod, it has no tag 0 case, so an empty
     * right reports error 64.
     */
    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 7:
                char charval = (char) right.getValue();
                Util.and(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.and(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                double rightv = iby.doubleValue();
                Util.and(leftval, rightv, result);
                break;
            case 10:
                BigDecimal by = (BigDecimal) right.getValue();
                // Both sides are truncated toward zero first: (long) turns 5.9 into 5 and
                // toBigInteger turns 6.7 into 6, so the result is 5 AND 6 = 4, stored as a
                // BigInteger under tag 9. A NaN left becomes 0, and values past the long range
                // clamp to Long.MAX_VALUE or Long.MIN_VALUE.
                BigInteger big = BigInteger.valueOf((long) leftval);
                big = big.and(by.toBigInteger());
                result.setObject(big, 9);
                break;
            case 11:
                String strRight = (String) right.getValue();
                BigInteger strnumber = BigInteger.valueOf((long) leftval);
                // The string must be a base-10 integer; "6.7" throws NumberFormatException here,
                // although the decimal case accepts 6.7.
                strnumber = strnumber.and(new BigInteger(strRight));
                result.setObject(strnumber, 9);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.and(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.and(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.and(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Bitwise OR, with the same operand handling and the same missing tag 0 case as and.
     */
    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 7:
                char charval = (char) right.getValue();
                Util.or(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.or(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                double rightv = iby.doubleValue();
                Util.or(leftval, rightv, result);
                break;
            case 10:
                BigDecimal by = (BigDecimal) right.getValue();
                BigInteger big = BigInteger.valueOf((long) leftval);
                // With the same truncation, 5.9 OR 6.7 becomes 5 OR 6 = 7; BigInteger uses two's
                // complement, so a negative left such as -1.0 ORed with anything stays -1.
                big = big.or(by.toBigInteger());
                result.setObject(big, 9);
                break;
            case 11:
                String strRight = (String) right.getValue();
                BigInteger strnumber = BigInteger.valueOf((long) leftval);
                strnumber = strnumber.or(new BigInteger(strRight));
                result.setObject(strnumber, 9);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.or(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.or(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.or(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }

    /**
     * Bitwise exclusive OR, with the operand handling of and and or.
     */
    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        double leftval = (Double) left.getValue();
        if (right.getVt() >= 512) {
            return;
        }
        switch (right.getVt()) {
            case 7:
                char charval = (char) right.getValue();
                Util.xor(leftval, charval, result);
                break;
            case 8:
                int rightval = Util.booleanToInt((Boolean) right.getValue());
                Util.xor(leftval, rightval, result);
                break;
            case 9:
                BigInteger iby = (BigInteger) right.getValue();
                double rightv = iby.doubleValue();
                Util.xor(leftval, rightv, result);
                break;
            case 10:
                BigDecimal by = (BigDecimal) right.getValue();
                BigInteger big = BigInteger.valueOf((long) leftval);
                // With the same truncation, 5.9 XOR 6.7 becomes 5 XOR 6 = 3.
                big = big.xor(by.toBigInteger());
                result.setObject(big, 9);
                break;
            case 11:
                String strRight = (String) right.getValue();
                BigInteger strnumber = BigInteger.valueOf((long) leftval);
                // Example: 12.0 XOR "10" gives 6, since 1100 XOR 1010 is 0110.
                strnumber = strnumber.xor(new BigInteger(strRight));
                result.setObject(strnumber, 9);
                break;
            case 12:
                Date date = (Date) right.getValue();
                Util.xor(leftval, date.getTime(), result);
                break;
            case 13:
                double db = right.doubleValue();
                Util.xor(leftval,db, result);
                break;
            case 15:
                Variant resultv = (Variant) right.getValue();
                left.xor(resultv, result);
                break;
            default:
                ExprErr.goError(64L,
                        ResManager.loadKDString("该数据类型不支持运算。", "Variant_0",
                                "fi-bcm-common"));
                break;
        }
    }
}
