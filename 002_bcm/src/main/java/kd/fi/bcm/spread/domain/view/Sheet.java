package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.UserObject;

/**
 * A sheet of a spread book: its name, the named objects it carries and its cells by 0-based row
 * and column. Only cells that were asked for with creation exist.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sheetName;
    private final UserObject userObject = new UserObject();
    /**
     * Row -> column -> cell, both sorted, so walks go row by row, left to right, and lastKey gives
     * the last row or column. A row map is added only together with a cell and dropped once
     * emptied, so no inner map is ever empty.
     */
    private final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();

    /**
     * Rows added at the end beyond the last row that has a cell.
     */
    private int rowCount;

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /**
     * The cell at the row and column, created empty when it does not exist yet.
     */
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    /**
     * The cell at the row and column; a missing cell is created when create is true, otherwise
     * null is returned.
     */
    public Cell getCell(int row, int col, boolean create) {
        TreeMap<Integer, Cell> cells = rows.get(row);
        Cell cell = cells == null ? null : cells.get(col);
        if (cell == null && create) {
            cell = new Cell(row, col);
            // The row map is made only here, when a cell goes in, so lookups without create never
            // leave an empty row behind.
            rows.computeIfAbsent(row, r -> new TreeMap<>()).put(col, cell);
        }
        return cell;
    }

    /**
     * The cells of the row from column 0 to the last column of the sheet; missing cells are
     * created when create is true, otherwise they are null in the list.
     */
    public List<Cell> getRow(int row, boolean create) {
        // With no cells at all this is 0 and the list is empty. Cells created in the loop lie left
        // of the last column, so the count does not change while it runs.
        int cols = getMaxColumnCount();
        List<Cell> cells = new ArrayList<>(cols);
        for (int col = 0; col < cols; col++) {
            cells.add(getCell(row, col, create));
        }
        return cells;
    }

    /**
     * The existing cells of the row, left to right.
     */
    public List<Cell> getRow(int row) {
        TreeMap<Integer, Cell> cells = rows.get(row);
        // A copy: changing the list does not touch the sheet.
        return cells == null ? new ArrayList<>(0) : new ArrayList<>(cells.values());
    }

    /**
     * The existing cells of the column, top to bottom.
     */
    public List<Cell> getCol(int col) {
        List<Cell> result = new ArrayList<>(16);
        for (TreeMap<Integer, Cell> cells : rows.values()) {
            Cell cell = cells.get(col);
            if (cell != null) {
                result.add(cell);
            }
        }
        return result;
    }

    /**
     * The number of rows up to the last row that has a cell, or of the rows added, when more.
     */
    public int getMaxRowCount() {
        // E.g. cells only in rows 0 and 4 give 5; after addRows(3) the count is 8, and a later
        // cell in row 9 makes it 10.
        return Math.max(rowCount, rows.isEmpty() ? 0 : rows.lastKey() + 1);
    }

    /**
     * Adds empty rows at the end.
     */
    public void addRows(int count) {
        // Counts from the current maximum, so added rows stack: with 5 rows, addRows(3) then
        // addRows(2) give 10.
        rowCount = getMaxRowCount() + count;
    }

    /**
     * The number of columns up to the rightmost cell of any row.
     */
    public int getMaxColumnCount() {
        int count = 0;
        for (TreeMap<Integer, Cell> cells : rows.values()) {
            // lastKey throws on an empty map; this relies on rows never holding an empty row map.
            count = Math.max(count, cells.lastKey() + 1);
        }
        return count;
    }

    /**
     * The cells as the client takes them, row by row, left to right: one map per cell with its
     * row "r", column "c" and value "v"; cells without a value are listed without "v" when
     * includeNoValue, left out otherwise.
     */
    public List<Map<String, Object>> createClientValues_All(boolean includeNoValue) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        iteratorCells(cell -> {
            if (cell.getValue() == null && !includeNoValue) {
                return;
            }
            Map<String, Object> value = new HashMap<>(4);
            value.put("r", cell.getRow());
            value.put("c", cell.getCol());
            if (cell.getValue() != null) {
                value.put("v", cell.getValue());
            }
            values.add(value);
        });
        return values;
    }

    /**
     * Visits every existing cell, row by row, left to right.
     */
    public void iteratorCells(Consumer<Cell> consumer) {
        for (Map<Integer, Cell> cells : rows.values()) {
            // The consumer must not create cells: that changes a map under this walk, and its
            // fail-fast iterator throws ConcurrentModificationException. iteratorRangeCells
            // collects first and allows it.
            cells.values().forEach(consumer);
        }
    }

    /**
     * Visits the existing cells from row startRow to endRow and column startCol to endCol (both
     * ends included), row by row, left to right; cells the consumer creates are not visited, an
     * empty range visits none.
     */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> consumer) {
        // TreeMap.subMap throws IllegalArgumentException when from is above to, hence the early
        // return.
        if (startRow > endRow || startCol > endCol) {
            return;
        }
        // Collected before visiting because the subMaps are live views: cells the consumer creates
        // would otherwise join or break the walk.
        List<Cell> visited = new ArrayList<>(16);
        for (TreeMap<Integer, Cell> cells : rows.subMap(startRow, true, endRow, true).values()) {
            visited.addAll(cells.subMap(startCol, true, endCol, true).values());
        }
        visited.forEach(consumer);
    }

    /**
     * Visits the existing cells of the range (rows y_start..y_end, columns x_start..x_end, both
     * ends included), row by row, left to right.
     */
    public void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer) {
        iteratorRangeCells(range, false, consumer);
    }

    /**
     * Visits the cells of the range (rows y_start..y_end, columns x_start..x_end, both ends
     * included), row by row, left to right; with create, every position of the range, creating the
     * missing cells, otherwise only the existing ones.
     */
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> consumer) {
        if (!create) {
            iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), consumer);
            return;
        }
        // Reversed bounds run no loop and visit nothing. Every position gets a cell, so a large
        // range creates that many cells.
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                consumer.accept(getCell(r, c, true));
            }
        }
    }

    /**
     * Inserts count empty rows before row in the columns startCol..endCol (both included): the
     * cells of those columns from that row on move down by count.
     */
    public void insertRangeRows(int startCol, int endCol, int row, int count) {
        if (count <= 0) {
            return;
        }
        List<Cell> moving = new ArrayList<>(16);
        // The end stops at MAX_VALUE - count so that row + count cannot overflow int; e.g. with
        // count 2, rows up to MAX_VALUE - 2 move.
        iteratorRangeCells(row, Integer.MAX_VALUE - count, startCol, endCol, moving::add);
        // Every moving cell leaves before any is placed: a target row + count may still hold a
        // cell not yet moved, and copyTo would write into it.
        moving.forEach(cell -> rows.get(cell.getRow()).remove(cell.getCol()));
        // The moved cells are new Cell objects; the old ones are left detached, so references held
        // to them no longer point into the sheet.
        moving.forEach(cell -> copyTo(cell, cell.getRow() + count, cell.getCol()));
        // Rows emptied by the move are dropped to keep every row map non-empty for
        // getMaxColumnCount.
        rows.values().removeIf(Map::isEmpty);
    }

    /**
     * Inserts count empty columns before col in the rows startRow..endRow (both included): the
     * cells of those rows from that column on move right by count.
     */
    public void insertRangeCols(int startRow, int endRow, int col, int count) {
        if (count <= 0) {
            return;
        }
        List<Cell> moving = new ArrayList<>(16);
        iteratorRangeCells(startRow, endRow, col, Integer.MAX_VALUE - count, moving::add);
        moving.forEach(cell -> rows.get(cell.getRow()).remove(cell.getCol()));
        // Same order as insertRangeRows: clear all sources first, then place; the end bound keeps
        // col + count within int.
        moving.forEach(cell -> copyTo(cell, cell.getRow(), cell.getCol() + count));
        rows.values().removeIf(Map::isEmpty);
    }

    /**
     * Carries the value, formula, change flag and the user object's entries into the cell at the
     * target; nothing else of the source.
     */
    private void copyTo(Cell from, int row, int col) {
        Cell to = getCell(row, col, true);
        to.setValue(from.getValue());
        to.setFormula(from.getFormula());
        to.setChangeVal(from.isChangeVal());
        to.getUserObject().putAll(from.getUserObject());
    }
}
