package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * GETJL(merge org, ...): an adjustment entry amount of a merge org. The merge org defaults to the
 * context's merge org, "$Cur" stands for it too; the other parameters are walked and the call is
 * kept for the calculation.
 */
public class GetJLFormulaHandler extends AbstractFormulaHandler {

    private static final String SIGN_CURSTR = "$Cur";

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // Parameters are walked before the merge org check, so the check sees the walked first
        // parameter, not the raw one.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) instanceof Expression) {
                params.set(i, walkExpress(ctx, (Expression) params.get(i), line));
            }
        }
        // With no parameters, the merge org is added as the only one. A blank or "$Cur" first
        // parameter, in any letter case, is replaced by the merge org.
        if (params.isEmpty()) {
            params.add(new StringExpr(ctx.queryMergeOrg().getNumber()));
        } else if (isBlank(params.get(0)) || SIGN_CURSTR.equalsIgnoreCase(handelParam(params.get(0)))) {
            params.set(0, new StringExpr(ctx.queryMergeOrg().getNumber()));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "GETJL";
    }
}
