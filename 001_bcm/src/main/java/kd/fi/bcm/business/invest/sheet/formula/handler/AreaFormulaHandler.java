package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.StringJoiner;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * An area (A1:B2) becomes the sum of its cells, each expanded as a cell reference (0 when all are
 * empty).
 */
public class AreaFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr area = (AreaExpr) expr;
        StringJoiner sum = new StringJoiner("+");
        // When every cell expands to empty text, the result is "0", so the parsed area is still a
        // number.
        sum.setEmptyValue("0");
        for (int r = area.getStart_row(); r <= area.getEnd_row(); r++) {
            for (int c = area.getStart_col(); c <= area.getEnd_col(); c++) {
                ReferenceExpr ref = new ReferenceExpr();
                ref.setRow(r);
                ref.setCol(c);
                Expression cell = walkExpress(ctx, ref, line);
                // Empty cells are left out rather than joined as empty terms, which would leave
                // "++" in the sum.
                if (cell != null && !cell.toString().isEmpty()) {
                    sum.add(cell.toString());
                }
            }
        }
        return parseFormula(sum.toString());
    }

    /**
     * An area in the relation lines moves with a relation line by its offset (as a reference does);
     * in a cell outside the lines it stretches over all of them, the template having one line.
     */
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr area = (AreaExpr) expr;
        // Only an area whose end cell lies in the data positions floats; any other area stays as
        // written.
        if (!ctx.isRefInDataPos(area.getEnd_row(), area.getEnd_col())) {
            return area;
        }
        int lines = (Integer) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
        int start = line.hasRelativeCell() ? 0 : line.getOffset();
        int end = line.hasRelativeCell() ? Math.max(lines, 1) - 1 : line.getOffset();
        return ctx.isFlowRow()
                ? new AreaExpr(area.getStart_row() + start, area.getStart_col(), area.getEnd_row() + end, area.getEnd_col())
                : new AreaExpr(area.getStart_row(), area.getStart_col() + start, area.getEnd_row(), area.getEnd_col() + end);
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
