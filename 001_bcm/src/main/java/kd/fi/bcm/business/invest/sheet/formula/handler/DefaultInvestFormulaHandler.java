package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * A function without a handler of its own stays as it is; only its parameters are walked.
 */
public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof Expression) {
                    params.set(i, walkExpress(ctx, (Expression) params.get(i), line));
                }
            }
        }
        return expr;
    }

    @Override
    public String getName() {
        return "Default";
    }
}
