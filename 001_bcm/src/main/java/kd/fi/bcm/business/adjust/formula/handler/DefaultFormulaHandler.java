/*
 * Handler for functions with no registered handler. At parse time it tags the function with its
 * line id and walks every expression parameter through the registry; before calculation it adds
 * nothing beyond the base tag removal.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.List;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class DefaultFormulaHandler extends AbstractFormulaHandler{

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // Tagging happens first, so the loop also visits the new StringExpr at index 0. That node
        // is neither a reference nor a function, so the walk returns it unchanged.
        super.dealFormula(ctx, expr, line);
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                Object childExpr = params.get(i);
                if (childExpr instanceof Expression) {
                    // Each child is replaced by its walked result, so nested functions get their
                    // own tags and handlers.
                    params.set(i, walkExpress(ctx, (Expression) childExpr, line));
                }
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }

    @Override
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        //默认的不做处理
    }

    @Override
    public String getName() {
        return "Default";
    }
}
