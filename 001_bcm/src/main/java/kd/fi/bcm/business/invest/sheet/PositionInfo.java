package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Where the parts of an equity working paper lie. The relation head starts at the sheet's startRow
 * and startCol (its user objects). In a row-floating paper the head row holds the head titles and
 * then one account cell per column; each relation takes one line (row) below it, beginning with its
 * head cells (relation type, ..., org, shareholder, invested company); a column-floating paper is
 * the same turned by a quarter. Lines are counted across the float direction: a line index i is a
 * column of a row-floating paper (a row of a column-floating one).
 */
public class PositionInfo {

    private final Sheet sheet;
    private final boolean isFlowRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;
    private int endRow;
    private int endCol;
    private int maxExtendFloatCount;
    private int maxInvFloatCount;

    public PositionInfo(Sheet sheet, boolean isFlowRow) {
        this.sheet = sheet;
        this.isFlowRow = isFlowRow;
        // A missing startRow or startCol is taken as 0.
        this.startRow = toInt(sheet.getUserObject("startRow"));
        this.startCol = toInt(sheet.getUserObject("startCol"));
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        // These are counts, one past the last index, until setEndRow or setEndCol narrows them.
        this.endRow = sheet.getMaxRowCount();
        this.endCol = sheet.getMaxColumnCount();
    }

    private static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * Sets the count of lines across the float direction (the sheet's column count of a
     * row-floating paper) and the count of relation lines.
     */
    public void resetFloatCount(int maxFloatCount, int invFloatCount) {
        // Stored as the last index: a column count of 10 gives 9.
        this.maxExtendFloatCount = maxFloatCount - 1;
        this.maxInvFloatCount = invFloatCount;
    }

    /**
     * The last line index across the float direction (inclusive).
     */
    public int maxExtendFloatCount() {
        return maxExtendFloatCount;
    }

    /**
     * The count of relation lines.
     */
    public int maxInvFloatCount() {
        return maxInvFloatCount;
    }

    public int startRow() {
        return startRow;
    }

    public int startCol() {
        return startCol;
    }

    public int endRow() {
        return endRow;
    }

    public int endCol() {
        return endCol;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    /**
     * The row of the first relation line (the template's formula line) of a row-floating paper.
     */
    public int formulaStartRow() {
        return startRow + 1;
    }

    /**
     * The column of the first relation line of a column-floating paper.
     */
    public int formulaStartCol() {
        return startCol + 1;
    }

    /**
     * The cells of line index i that lie in the relation lines.
     */
    public RangeModel getFloatFormulaRangeModel(int i) {
        // At least one relation line, the template's formula line, is assumed. A count of 0 or 1
        // covers only formulaStartRow; with startRow 4 and 3 relations, rows 5 to 7.
        int last = Math.max(maxInvFloatCount, 1) - 1;
        return isFlowRow ? new RangeModel(i, i, formulaStartRow(), formulaStartRow() + last)
                : new RangeModel(formulaStartCol(), formulaStartCol() + last, i, i);
    }

    /**
     * The cells of line index i after the relation lines (below them in a row-floating paper).
     */
    public RangeModel getNoFloatRangeModel(int i) {
        // The first line after the relation lines: with startRow 4 and 3 relations, row 8 through
        // endRow.
        int first = Math.max(maxInvFloatCount, 1);
        return isFlowRow ? new RangeModel(i, i, formulaStartRow() + first, endRow)
                : new RangeModel(formulaStartCol() + first, endCol, i, i);
    }

    /**
     * The cells of line index i before the relation head (above it in a row-floating paper).
     */
    public RangeModel getNoFloatLeftRangeModel(int i) {
        // Ends just before the head line, so nothing from the head onward is included.
        return isFlowRow ? new RangeModel(i, i, 0, startRow - 1) : new RangeModel(0, startCol - 1, i, i);
    }

    /**
     * Whether the cell is part of the fixed head: the head line itself, or a head cell of a
     * relation line.
     */
    public boolean isFixHeadarea(Cell cell) {
        int along = isFlowRow ? cell.getRow() : cell.getCol();
        int across = isFlowRow ? cell.getCol() : cell.getRow();
        int headLine = isFlowRow ? startRow : startCol;
        int headStart = isFlowRow ? startCol : startRow;
        if (along == headLine) {
            // On the head line every cell from headStart on, account cells included, counts as
            // head.
            return across >= headStart;
        }
        // Even with no relation lines, one line below the head counts. With startRow 4, startCol
        // 2, headLength 5 and 3 relations, rows 5 to 7 and columns 2 to 6 are head.
        return along > headLine && along <= headLine + Math.max(maxInvFloatCount, 1)
                && across >= headStart && across < headStart + headLength;
    }

    /**
     * How many cells the relation head of a line takes.
     */
    public int headLength() {
        return headLength;
    }
}
