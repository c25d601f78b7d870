package kd.fi.bcm.spread.datacollect;

import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Gives a formula of a sheet the values of the cells it refers to by axis ("B3"); an empty or
 * missing cell counts as 0.
 */
public class SheetDataProvider implements IExternalDataProvider {

    /**
     * The pattern needs upper-case letters then digits over the whole key. "B3" matches, but "b3",
     * "$B$3" and "B" do not.
     */
    private static final Pattern CELL_AXIS_PATTERN = Pattern.compile("[A-Z]+\\d+");

    private final Sheet sheet;

    public SheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Object get(String key) {
        Point point = ExcelUtils.pos2Point(key);
        Cell cell = sheet.getCell(point.y, point.x, false);
        Object value = cell == null ? null : cell.getValue();
        // An absent value comes back as Integer 0.
        return value == null ? 0 : value;
    }

    @Override
    public boolean containsKey(String key) {
        // This checks only the form of the key, not whether the cell exists. get then answers 0
        // for an absent cell.
        return CELL_AXIS_PATTERN.matcher(key).matches();
    }
}
