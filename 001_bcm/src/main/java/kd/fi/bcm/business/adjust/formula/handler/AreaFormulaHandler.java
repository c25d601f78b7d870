/*
 * Expands a rectangular area expression into the sum of its cells. Each cell, taken row by row, is
 * walked as a reference through the handler registry. The resulting texts are joined with "+" and
 * parsed again into a single expression.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

public class AreaFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        AreaExpr areaExpr = (AreaExpr) expr;
        // One ReferenceExpr is reused for every cell. That works because only the walked result's
        // text is kept, and it is read before the next setCol and setRow.
        ReferenceExpr newRef = new ReferenceExpr();
        StringJoiner sj = new StringJoiner("+");
        // Both bounds are inclusive: rows 1 to 2 with column 1 give two cells, joined as "X+Y"
        // from their walked texts.
        for (int r = areaExpr.getStart_row(); r <= areaExpr.getEnd_row(); r++) {
            for (int c = areaExpr.getStart_col(); c <= areaExpr.getEnd_col(); c++) {
                newRef.setCol(c);
                newRef.setRow(r);
                Expression expression = walkExpress(ctx, newRef, line);
                // Cells whose walk returns null are left out of the sum.
                if (expression != null) {
                    sj.add(expression.toString());
                }
            }
        }
        // The joined text is reparsed, so the area is replaced by an ordinary addition tree.
        return parseFormula(sj.toString());
    }

    @Override
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        //这里不需要干活  ReferenceExpr 来代劳了
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
