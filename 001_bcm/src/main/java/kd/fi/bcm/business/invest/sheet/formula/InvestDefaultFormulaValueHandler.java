package kd.fi.bcm.business.invest.sheet.formula;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Before an investment sheet formula is calculated, lets the handler of its function fill in the
 * defaults the function brings; a failure becomes the formula's error.
 */
public class InvestDefaultFormulaValueHandler implements IFormulaHandle {
    private final ICalContext _ctx;

    public InvestDefaultFormulaValueHandler(ICalContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void handle(IFormula f) {
        // A formula that has already failed keeps its first error and is not walked again.
        if (f.hasException()) {
            return;
        }
        try {
            InvestFormulaParseHelper.walkBeforeCalExpress(_ctx, f);
        } catch (Throwable t) {
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t))));
        }
    }
}
