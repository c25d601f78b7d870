/*
 * Resolves cell addresses such as C4 against the sheet held by this provider, so an adjustment
 * formula can take a value from another tab. The address is turned into a point and the cell
 * looked up. The cell's user-object entry "number" is preferred, and the cell's own value is used
 * when that entry is null or blank. With no sheet the result is null; a missing cell, a missing
 * value or a key that is not an address gives 0.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整分录中引用页签取值（例如：本年利润（上年利润数）=本年利润.C4）
 */
public class AdjustCommonSheetDataProvider implements IExternalDataProvider {

    /**
     * Uppercase letters then digits over the whole string, because matches() is used; "c4", "C"
     * and "C4:D5" are all rejected.
     */
    private static final Pattern CELL_AXIS_PATTERN = Pattern.compile("[A-Z]+\\d+");

    private Sheet sheet;

    public AdjustCommonSheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Object get(String key) {
        if (sheet == null) {
            return null;
        }
        if (isCorrectCellAxis(key)) {
            Point point = ExcelUtils.pos2Point(key);
            // The point's y is passed as the row and its x as the column; false is passed as the
            // third argument.
            Cell refCell = sheet.getCell(point.y, point.x, false);
            Object value = null;
            if (refCell != null) {
                value = refCell.getUserObject().getUserObject("number");
                if (value == null || StringUtils.isBlank(value.toString())) {
                    value = refCell.getValue();
                }
            }
            // A missing cell and a cell with no value both give 0 rather than null, so arithmetic
            // on the result still has a number.
            return value == null ? 0 : value;
        } else {
            return 0;
        }
    }

    @Override
    public boolean containsKey(String key) {
        return isCorrectCellAxis(key);
    }

    /**
     * Pattern.matcher throws NullPointerException on a null axis, so both get and containsKey need
     * a non-null key.
     */
    public static boolean isCorrectCellAxis(String axis) {
        return CELL_AXIS_PATTERN.matcher(axis).matches();
    }
}
