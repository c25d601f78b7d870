/*
 * Implements arithmetic for a Variant whose value is a BigDecimal, writing each outcome into the
 * result Variant under type code 10. Add, subtract, multiply and divide act only when the right
 * operand's type code is below 512. They report codes 14, 16 and 17 through ExprErr.goError with
 * code 64, and convert any other right operand with toBigDecimal; add handles code 11 separately.
 * The logical operators always report error 64. Every method casts left's value to BigDecimal, so
 * left must hold one.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

class VarBigDecimal extends VarBase {

    /**
     * When the right code is 512 or above, the switch is skipped and result is left as the caller
     * passed it. The same holds for subtract, multiply and divide.
     */
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {

        if (right.getVt() < 512) {
            switch ((byte) right.getVt()) {

            case 11:
                // 字符串：两边都是数值则相加，否则拼接
                Variant vleft = new Variant();
                Variant vright = new Variant();
                // Both sides are offered to isNumeric with fresh Variants. Only when both pass is
                // the sum taken with Variant.add on those copies; otherwise left's text is
                // followed by right's string.
                if (left.isNumeric(vleft) && right.isNumeric(vright)) {
                    result.setVariant(vleft.add(vright));
                } else {
                    result.setObject(left.toString().concat((String)right.getValue()), 11);
                }
                break;

            case 14:
            case 16:
            case 17:
                ExprErr.goError(64L, 
                		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0])); break;

            default:
                // Any other code is converted by toBigDecimal and added exactly, with no rounding;
                // for example, 1.25 plus 2 gives 3.25.
                result.setObject(((BigDecimal)left.getValue()).add(right.toBigDecimal()), 10);
                break;
            }
        }
    }

    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        if (right.getVt() < 512) {
            switch ((byte) right.getVt()) {

                case 14:
                case 16:
                case 17:
                    ExprErr.goError(64L,
                    		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));
                    return;

                default: {
                    result.setObject(((BigDecimal)left.getValue()).subtract(right.toBigDecimal()), 10);
                    break;
                }

            }
        }
    }

    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        if (right.getVt() < 512) {
            switch ((byte) right.getVt()) {
                case 14:
                case 16:
                case 17:
                    ExprErr.goError(64L,
                    		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));
                    return;
                default:
                	result.setObject(((BigDecimal)left.getValue()).multiply(right.toBigDecimal()), 10);
                    break;
            }
        }
    }

    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        if (right.getVt() < 512) {
            switch ((byte) right.getVt()) {

                case 14:
                case 16:
                case 17:
                    ExprErr.goError(64L,
                    		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));
                    return;

                default: {

                    BigDecimal r = right.toBigDecimal();
                    // A zero divisor is reported with error 2 before any division is attempted.
                    if (r.signum() == 0) {
                        ExprErr.goError(2L, null);
                    }
                    BigDecimal dividend=((BigDecimal) left.getValue());
                    BigDecimal divisor = right.toBigDecimal();
                    // The quotient is rounded half-up to 16 decimal places, so 2 divided by 3
                    // gives 0.6666666666666667 and 1 divided by 4 gives 0.2500000000000000.
                    result.setObject(dividend.divide(divisor, 16, BigDecimal.ROUND_HALF_UP), 10);
                    break;
                }
            }
        }
    }

    /**
     * Unlike the four operators above, mod does no type-code check, so any right operand goes
     * straight to toBigDecimal.
     */
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        // The remainder keeps BigDecimal precision. For example, 5.5 % 2 gives 1.5. A zero right
        // operand raises error 2, as in divide.
        BigDecimal r = right.toBigDecimal();
        if (r.signum() == 0) {
            ExprErr.goError(2L, null);
        }
        result.setObject(
        		((BigDecimal) left.getValue()).remainder(r), 
        		10);
    }

    /**
     * and, or and xor never compute a value; each one reports error 64 with the unsupported-type
     * message and leaves result untouched.
     */
    protected void and(Variant left,  Variant right, Variant result) throws SyntaxErrorException {
    	ExprErr.goError(64L,
        		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));
    }

    protected void or(Variant left,  Variant right, Variant result) throws SyntaxErrorException {
    	ExprErr.goError(64L,
        		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));
    }

    protected void xor(Variant left,  Variant right, Variant result) throws SyntaxErrorException {
    	ExprErr.goError(64L,
        		ResManager.loadKDString("该数据类型不支持运算。", "Variant_2", "fi-bcm-common", new Object[0]));

    }
}
