/*
 * Before calculation, fills in the default parameter values that a formula's function carries,
 * through AdjustFormulaParseHelper.walkBeforeCalExpress. A formula that already holds an exception
 * is left untouched.
 */
package kd.fi.bcm.business.adjust.formula;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 脚本分析 处理函数自带的默认值
 */
public class AdjustDefaultFormulaValueHandler implements IFormulaHandle {
    private final ICalContext _ctx;

    public AdjustDefaultFormulaValueHandler(ICalContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void handle(IFormula f) {
        if (f.hasException()) {
            return;
        }
        // Any Throwable is stored on the formula as a KDBizException whose message is the stack
        // text, so the caller sees the failure on the formula instead of a thrown error.
        try {
            // 脚本分析 处理函数自带的默认值
            AdjustFormulaParseHelper.walkBeforeCalExpress(_ctx, f);
        } catch (Throwable t) {
            // 把堆栈作为 大致的错误原因
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t))));
        }
    }

}
