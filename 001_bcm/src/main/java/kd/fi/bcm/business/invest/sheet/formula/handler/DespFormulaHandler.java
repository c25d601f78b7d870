package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;

/**
 * DESP(): the dynamic equity share percentage of the line's holder in its invested company: the
 * confirmed share ratio of their dynamic stock ratio (see GETINVACT), in the period a P formula is
 * working on (the line's Esp period) or else the context's period.
 */
public class DespFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The call's parameters are ignored; the holder and invested company are always the
        // line's. The result is 0 when no dynamic ratio exists.
        return new NumberExpr(GetinvactFormulaHandler.queryShareScale(ctx, line.getHolder(), line.getInvest(),
                EspFormulaHandler.espPeriodId(ctx, line)));
    }

    @Override
    public String getName() {
        return "DESP";
    }
}
