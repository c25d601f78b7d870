package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;

/**
 * ESP(): the equity share percentage of the line's holder in its invested company: the confirmed
 * share ratio of their static investment relation (see GETINVPER), in the period a P formula is
 * working on (the line's Esp period) or else the context's period.
 */
public class EspFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The call's parameters are ignored. The holder and invested company come from the line,
        // and the result is 0 when there is no relation.
        return new NumberExpr(GetinvperFormulaHandler.queryScale(ctx, line.getHolder(), line.getInvest(), espPeriodId(ctx, line)));
    }

    /**
     * The id of the line's Esp period, or the context's period when the line has none.
     */
    static long espPeriodId(InvestFormulaContext ctx, InvCalcLine line) {
        // An empty Esp period falls back to the context period; otherwise the period number is
        // looked up among the model's members.
        return StringUtils.isEmpty(line.getLaspPeriod4Esp()) ? ctx.getPeriodId()
                : MemberReader.findPeriodMemberByNum(ctx.getModelNum(), line.getLaspPeriod4Esp()).getId();
    }

    @Override
    public String getName() {
        return "ESP";
    }
}
