/*
 * Both passes go through walkParameters: dealFormula and dealFloatFormula hand each Expression
 * parameter to the matching walker and write the result back into the call's own parameter list,
 * so the same FunctionExpr object comes back changed in place.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.function.UnaryOperator;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * A function without a handler of its own stays as it is; only its parameters are walked (as the
 * floated line's parameters too).
 */
public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkParameters(expr, param -> walkExpress(ctx, param, line));
    }

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkParameters(expr, param -> walkFloatExpress(ctx, param, line));
    }

    /**
     * Parameters that are not Expressions, and an expr that is not a FunctionExpr, pass through
     * untouched; each result replaces its parameter by index, so the list keeps its size and
     * order.
     */
    private static Expression walkParameters(Expression expr, UnaryOperator<Expression> walk) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof Expression) {
                    params.set(i, walk.apply((Expression) params.get(i)));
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
