package kd.fi.bcm.spread.domain.view;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.UserObject;

/**
 * A sheet of a spread book: its name, the named objects it carries and its cells by 0-based row
 * and column. Only cells that were asked for with creation exist.
 */
public class Sheet {

    private final String sheetName;
    private final UserObject userObject = new UserObject();
    private final TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();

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
            rows.computeIfAbsent(row, r -> new TreeMap<>()).put(col, cell);
        }
        return cell;
    }

    /**
     * The number of rows up to the last row that has a cell.
     */
    public int getMaxRowCount() {
        return rows.isEmpty() ? 0 : rows.lastKey() + 1;
    }

    /**
     * The number of columns up to the rightmost cell of any row.
     */
    public int getMaxColumnCount() {
        int count = 0;
        for (TreeMap<Integer, Cell> cells : rows.values()) {
            count = Math.max(count, cells.lastKey() + 1);
        }
        return count;
    }

    /**
     * Visits every existing cell, row by row, left to right.
     */
    public void iteratorCells(Consumer<Cell> consumer) {
        for (Map<Integer, Cell> cells : rows.values()) {
            cells.values().forEach(consumer);
        }
    }

    /**
     * Visits the existing cells from row startRow to endRow and column startCol to endCol (both
     * ends included), row by row, left to right.
     */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> consumer) {
        for (TreeMap<Integer, Cell> cells : rows.subMap(startRow, true, endRow, true).values()) {
            cells.subMap(startCol, true, endCol, true).values().forEach(consumer);
        }
    }
}
