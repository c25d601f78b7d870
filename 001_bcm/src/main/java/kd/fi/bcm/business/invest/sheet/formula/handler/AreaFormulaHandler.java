package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.StringJoiner;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * An area (A1:B2) becomes the sum of its cells, each expanded as a cell reference.
 */
public class AreaFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr area = (AreaExpr) expr;
        StringJoiner sum = new StringJoiner("+");
        for (int r = area.getStart_row(); r <= area.getEnd_row(); r++) {
            for (int c = area.getStart_col(); c <= area.getEnd_col(); c++) {
                ReferenceExpr ref = new ReferenceExpr();
                ref.setRow(r);
                ref.setCol(c);
                Expression cell = walkExpress(ctx, ref, line);
                if (cell != null && !cell.toString().isEmpty()) {
                    sum.add(cell.toString());
                }
            }
        }
        return parseFormula(sum.toString());
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
