/*
 * Rejects every arithmetic and bitwise operation whose left operand is of this Variant kind. Each
 * of the eight overrides ignores its arguments, leaves result unwritten and reports error 64
 * through ExprErr with a localized message naming VT_ERROR.
 */
package kd.fi.bcm.spread.common.variant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Declares no fields, so the rejection applies to every right operand whatever its tag, including
 * tag 15 wrappers that VarDouble would unwrap.
 */
class VarError extends VarBase {

    /**
     * Addition fails even when right is empty, unlike VarDouble, where an empty right copies left
     * into result.
     */
    @Override
    protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    /**
     * Division reports error 64 whatever the divisor, not the error 2 that VarDouble reports for a
     * zero divisor.
     */
    @Override
    protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }

    @Override
    protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
        ExprErr.goError(64L,
                ResManager.loadKDString("不支持VT_ERROR数据类型的运算。", "Variant_4",
                    "fi-bcm-common"));
    }
}
