package kd.fi.bcm.spread.util;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.RefCalculate.CellInfo;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Fills the values of REF formulas from a compiled report (in 001_bcm, beside the formula model and
 * the cell key of RefCalculate, which loads it by name).
 */
public class RefCalculateUtils {

    private RefCalculateUtils() {
    }

    /**
     * Gives each formula the value of its cell (row and column from 0) on the first sheet of the
     * report's stored data; a cell the report does not hold, or a report without a sheet, gives
     * no value (counted as 0).
     */
    public static void initRpt(Map<CellInfo, List<RefFormula>> cells, String data) {
        // The report is parsed once, before the loop, so every cell key reads the same book.
        Book book = JsonSerializerUtil.toSpreadManager(data).getBook();
        for (Map.Entry<CellInfo, List<RefFormula>> entry : cells.entrySet()) {
            // A book with no sheets gives null for every key instead of calling getSheet(0); a
            // null cell is also handled on the next line.
            Cell cell = book.getSheetCount() == 0 ? null : book.getSheet(0).getCell(entry.getKey().row, entry.getKey().col, false);
            // Every formula that shares one cell gets the same value, and gets null when the cell
            // is absent.
            entry.getValue().forEach(f -> f.setValue(cell == null ? null : cell.getValue()));
        }
    }
}
