package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Walks the parts of an equity working paper (layout as in {@link PositionInfo}): its account
 * cells on the head line, the head cells of its relation lines (as many as the sheet's
 * inv_relation_count) and the value cell of each relation line and account.
 */
public class InvPaperSheetIteratorService {

    /**
     * The head cells of a relation line.
     */
    @FunctionalInterface
    public interface RelationCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell);
    }

    /**
     * The head cells of the relation line and the account cell a cell belongs to.
     */
    @FunctionalInterface
    public interface HeadCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell);
    }

    /**
     * A value cell with the head cells of its relation line and its account cell.
     */
    @FunctionalInterface
    public interface ValueCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell, Cell valueCell);
    }

    private final Sheet sheet;
    private final boolean isFlowRow;
    private final PositionInfo position;

    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        // Any other spread type, including a missing one (String.valueOf gives "null"), is read as
        // column-floating.
        this.isFlowRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        this.position = new PositionInfo(sheet, isFlowRow);
    }

    private int relationCount() {
        Object count = sheet.getUserObject("inv_relation_count");
        // A sheet without inv_relation_count has no relation lines, so nothing is iterated.
        return count == null ? 0 : ((Number) count).intValue();
    }

    private int headLine() {
        return isFlowRow ? position.startRow() : position.startCol();
    }

    private int headStart() {
        return isFlowRow ? position.startCol() : position.startRow();
    }

    /**
     * The cell at a place along the float direction (line) and across it.
     */
    private Cell cell(int along, int across) {
        return isFlowRow ? sheet.getCell(along, across) : sheet.getCell(across, along);
    }

    /**
     * The existing account cells of the head line, after the relation head.
     */
    public void iterationAccCell(Consumer<Cell> consumer) {
        // Accounts begin right after the relation head: with headStart 2 and headLength 5, at
        // column 7 of a row-floating paper.
        int from = headStart() + position.headLength();
        int to = isFlowRow ? sheet.getMaxColumnCount() - 1 : sheet.getMaxRowCount() - 1;
        for (int across = from; across <= to; across++) {
            Cell accCell = isFlowRow ? sheet.getCell(headLine(), across, false) : sheet.getCell(across, headLine(), false);
            // Cells absent from the sheet are skipped rather than created.
            if (accCell != null) {
                consumer.accept(accCell);
            }
        }
    }

    /**
     * The head cells of every relation line, in line order.
     */
    public void iterationRelationCell(RelationCellConsumer consumer) {
        // Relation lines are headLine+1 through headLine+count; the head line itself is never one.
        for (int k = 1; k <= relationCount(); k++) {
            int line = headLine() + k;
            // Org, shareholder and invested company are the last three head cells: with headStart
            // 2 and headLength 5, positions 4, 5 and 6.
            consumer.accept(relationTypeCell(line), cell(line, headStart() + position.headLength() - 3),
                    cell(line, headStart() + position.headLength() - 2), cell(line, headStart() + position.headLength() - 1));
        }
    }

    private Cell relationTypeCell(int line) {
        return cell(line, headStart());
    }

    /**
     * The value cell of every relation line and account, line by line.
     */
    public void iterationValueCellAxis(ValueCellConsumer consumer) {
        iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
            int line = isFlowRow ? rltCell.getRow() : rltCell.getCol();
            iterationAccCell(accCell -> consumer.accept(rltCell, orgCell, shareholderCell, investedCell, accCell,
                    cell(line, isFlowRow ? accCell.getCol() : accCell.getRow())));
        });
    }

    /**
     * The head cells of the relation line of the cell at row and col and its account cell; nothing
     * for a cell outside the relation lines.
     */
    public void findHeadCells(int row, int col, HeadCellConsumer consumer) {
        int line = isFlowRow ? row : col;
        int across = isFlowRow ? col : row;
        // Only the line is checked. A head cell of a relation line still gets the head-line cell
        // across from it as its account cell.
        if (line <= headLine() || line > headLine() + relationCount()) {
            return;
        }
        consumer.accept(relationTypeCell(line), cell(line, headStart() + position.headLength() - 3),
                cell(line, headStart() + position.headLength() - 2), cell(line, headStart() + position.headLength() - 1),
                cell(headLine(), across));
    }
}
