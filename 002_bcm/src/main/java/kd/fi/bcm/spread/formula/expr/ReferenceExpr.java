package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A reference to one cell of the sheet, e.g. B3: its 0-based row and column.
 */
public class ReferenceExpr extends Expression {

    public int row;

    public int col;

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        // Column first, then row, written without $ marks. A 0-based row 2, col 1 is written B3.
        sb.append(ExcelUtils.xy2Pos(col, row));
        format.afterOutput(this, sb);
    }
}
