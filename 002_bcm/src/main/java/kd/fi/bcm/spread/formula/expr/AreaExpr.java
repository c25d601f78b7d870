/*
 * Holds a rectangle as its top and bottom rows and its left and right columns, and writes it back
 * as two cell names joined by ':'. The format hooks wrap the whole area, so the area is handled as
 * one unit when the tree is written out.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A rectangle of cells of the sheet, e.g. A1:B3: its first and last 0-based rows and columns.
 */
public class AreaExpr extends Expression {

    /**
     * When built by the parser, the start corner is never below or to the right of the end corner.
     */
    private final int start_row;
    private final int start_col;
    private final int end_row;
    private final int end_col;

    public AreaExpr(int start_row, int start_col, int end_row, int end_col) {
        this.start_row = start_row;
        this.start_col = start_col;
        this.end_row = end_row;
        this.end_col = end_col;
    }

    public int getStart_row() {
        return start_row;
    }

    public int getStart_col() {
        return start_col;
    }

    public int getEnd_row() {
        return end_row;
    }

    public int getEnd_col() {
        return end_col;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        // xy2Pos takes the column first, then the row, which is the opposite of the order of this
        // constructor's arguments.
        sb.append(ExcelUtils.xy2Pos(start_col, start_row)).append(':').append(ExcelUtils.xy2Pos(end_col, end_row));
        format.afterOutput(this, sb);
    }
}
