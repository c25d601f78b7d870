package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

/**
 * SUM: the sum of its parameters, each walked first (an area becomes the sum of its cells), as the
 * arithmetic the engine calculates; empty parameters count for nothing.
 */
public class SumFormulaHandler extends DefaultInvestFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        Expression sum = null;
        // super walks each parameter in place first, so areas are already sums here and references
        // are already values or text.
        for (Object param : ((FunctionExpr) super.dealFormula(ctx, expr, line)).getParameters()) {
            // Empty results are skipped, and SUM of only empty parameters is 0. Terms chain left
            // to right, as ((a+b)+c).
            if (param instanceof Expression && !param.toString().isEmpty()) {
                sum = sum == null ? (Expression) param
                        : InvestFormulaParseHelper.createBinaryOperationExpr(OperationType.ADD, sum, (Expression) param);
            }
        }
        return sum == null ? new NumberExpr(BigDecimal.ZERO) : sum;
    }

    @Override
    public String getName() {
        return "SUM";
    }
}
