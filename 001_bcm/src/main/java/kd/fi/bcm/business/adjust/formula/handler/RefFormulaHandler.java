/*
 * Turns a cell-reference expression in an adjustment formula into a usable expression by reading
 * the referenced cell on the first sheet of the line's spreadsheet. If that cell holds a formula,
 * the formula is parsed and walked again from a cloned line placed at the referenced cell, and the
 * context's reference-position pool stops circular chains. Otherwise the cell's member number,
 * numeric value or text becomes the replacement expression.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        ReferenceExpr newRef = (ReferenceExpr) expr;
        Sheet sheet = line.getSpreadManager().getBook().getSheet(0);
        Cell refCell = sheet.getCell(newRef.row, newRef.col);

        // Formula cells are checked first, so a cell that has both a formula and a member number
        // resolves through its formula.
        if (refCell.hasFormula()) {
            // 单元格引用中带有公式
            if (line.getCol() != null && !ctx.addExrToRefPosPool(ExcelUtils.xy2Pos(line.getCol(), line.getRow()),
                    ExcelUtils.xy2Pos(newRef.col, newRef.row))) {
                // 循环引用不再递归
                expr = new StringExpr(ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
            } else {
                // 返回依赖单元格的公式，相当于是一个递归
                CalcLine newSrcLine = line.clone();
                // The line is cloned so the caller's line keeps its own position, and references
                // nested in the inner formula are checked from the referenced cell's position.
                newSrcLine.setCol(newRef.col);
                newSrcLine.setRow(newRef.row);
                expr = walkExpress(ctx, parseFormula(refCell.getFormula()), newSrcLine);
            }
        } else if (refCell.getUserObject().containsKey("membnumber")) {
            // A cell tagged with a member number yields that number as a string rather than its
            // displayed value.
            expr = new StringExpr((String) refCell.getUserObject("membnumber", ""));
        } else {
            if (refCell.getValue() == null) {
                // An empty cell becomes an empty string expression instead of a number.
                expr = new StringExpr("");
            }else {
                BigDecimal refBic;
                // Values that cannot be converted to a number are kept as text.
                if ((refBic = InvestUtils.convertToBigDecimal(refCell.getValue())) == null) {
                    expr = new StringExpr(refCell.getValue().toString());
                } else {
                    // toPlainString avoids exponent notation, so a value of 1E+3 is parsed as
                    // 1000.
                    expr = parseFormula(refBic.toPlainString());
                }
            }
        }
        return expr;
    }

    /**
     * Reference expressions need no work before calculation.
     */
    @Override
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {

    }

    @Override
    public String getName() {
        return "Ref";
    }

}
