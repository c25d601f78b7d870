package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Expands a cell reference of an investment sheet into what the referenced cell holds: its formula,
 * walked from that cell (a reference back to a cell on the way is a circular reference), a member
 * number, a number or a text.
 */
public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr ref = (ReferenceExpr) expr;
        Cell refCell = ctx.getCell(ref.row, ref.col, true);
        if (refCell.hasFormula()) {
            // Records the step from the line's cell to the referenced cell. A refused step means
            // the cell is already on the walk, and an error text stands in for the value. Lines
            // without a column skip this check.
            if (line.getCol() != null && !ctx.addExrToRefPosPool(ExcelUtils.xy2Pos(line.getCol(), line.getRow()),
                    ExcelUtils.xy2Pos(ref.col, ref.row))) {
                return new StringExpr(ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
            }
            // The formula is walked as if it stood in the referenced cell, so its own references
            // and the circular check start from there. The copy leaves the caller's line
            // unchanged.
            InvCalcLine refLine = line.copy();
            refLine.setRow(ref.row);
            refLine.setCol(ref.col);
            return walkExpress(ctx, parseFormula(refCell.getFormula()), refLine);
        }
        // A member cell yields its member number, or empty text when the number is missing, before
        // its value is looked at.
        if (refCell.getUserObject().containsKey("membnumber")) {
            return new StringExpr((String) refCell.getUserObject("membnumber", ""));
        }
        // A cell with no value becomes empty text, which SUM and AREA leave out.
        if (refCell.getValue() == null) {
            return new StringExpr("");
        }
        // A value that does not convert to a number is kept as its text.
        BigDecimal number = InvestUtils.convertToBigDecimal(refCell.getValue());
        return number == null ? new StringExpr(refCell.getValue().toString()) : new NumberExpr(number);
    }

    /**
     * In a relation line (the template line's formula copied to each line), a reference into the
     * relation lines moves with the line by its offset from the template line; the references of a
     * cell outside the lines stay.
     */
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr ref = (ReferenceExpr) expr;
        // In a relation line with offset 3, B5 becomes B8 when lines flow by row, or E5 when they
        // flow by column. The reference is changed in place.
        if (!line.hasRelativeCell() && ctx.isRefInDataPos(ref.row, ref.col)) {
            if (ctx.isFlowRow()) {
                ref.setRow(ref.row + line.getOffset());
            } else {
                ref.setCol(ref.col + line.getOffset());
            }
        }
        return ref;
    }

    @Override
    public String getName() {
        return "Ref";
    }
}
