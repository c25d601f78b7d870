package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Rules on the floating (extension) areas of a template.
 */
public class TemplateFloatUtil {

    /**
     * Whether the model's extension field of the number is linked to a dimension (its members
     * carry dimension members, entry entryentityasso with assodim).
     */
    public static boolean extNumWithDim(long modelId, String extNumber) {
        // The lookup matches on both the model and the field number, so a field of the same number
        // in another model is never seen.
        DynamicObject field = BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id,number,entryentityasso",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", extNumber)});
        // A number with no field in the model counts as not linked.
        if (field == null) {
            return false;
        }
        DynamicObjectCollection links = field.getDynamicObjectCollection("entryentityasso");
        // One link row that names a dimension is enough. A missing or empty entry gives false.
        return links != null && links.stream().anyMatch(link -> link.get("assodim") != null);
    }

    /**
     * Throws when the area overlaps another area of the sheet. The area itself (another area
     * starting at its start cell) and the area of the old range, when given, are not counted.
     */
    public static void checkAreaForExt(PositionInfo positionInfo, String oldAreaRange, Collection<PositionInfo> areas) {
        // Parsed once. Each other area is parsed only after it passes the skips below.
        RangeModel range = new RangeModel(positionInfo.getAreaRange());
        for (PositionInfo other : areas) {
            // Skipped: this same object, areas with no range, the area still at the old range (so
            // a moved area is not checked against its own former place), and any area starting at
            // the same cell.
            if (other == positionInfo || other.getAreaRange() == null || other.getAreaRange().equals(oldAreaRange)
                    || positionInfo.getStartPosition().equals(other.getStartPosition())) {
                continue;
            }
            RangeModel otherRange = new RangeModel(other.getAreaRange());
            // Closed intervals on both axes, so shared edges count as overlap. For example, x 1–3
            // and x 3–5 overlap at 3. Both axes must overlap.
            boolean overlap = range.getX_start() <= otherRange.getX_end() && otherRange.getX_start() <= range.getX_end()
                    && range.getY_start() <= otherRange.getY_end() && otherRange.getY_start() <= range.getY_end();
            if (overlap) {
                // The first overlap found throws. The message names this area first and the other
                // area second.
                throw new KDBizException(String.format(ResManager.loadKDString("区域%1$s与区域%2$s重叠，请调整后再保存。", "TemplateFloatUtil_0",
                        "fi-bcm-formplugin", new Object[0]), positionInfo.getAreaRange(), other.getAreaRange()));
            }
        }
    }

    /**
     * Empties the floated rows (columns, for a range floating horizontally) of the sheet's floating
     * ranges whose data cells all hold no value: the row's cells within the floating area lose
     * their values and members, so they print empty.
     */
    public static void clearNoDataRC(SpreadManager sm) {
        // Only the first sheet of the book is looked at.
        Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getBasePoints().isEmpty()) {
                continue;
            }
            // Parsed once per area; an area without base points never parses its ranges.
            Map<String, RangeModel> dataRanges = posInfo.getFloatArea2DataArea();
            for (BasePointInfo basePoint : posInfo.getBasePoints()) {
                // A base point whose original range has no data range is left as it is. The lookup
                // key is the original range, while the cell bounds below come from the current
                // range.
                RangeModel dataRange = dataRanges.get(basePoint.getOriginalDynaRange());
                if (dataRange == null) {
                    continue;
                }
                RangeModel floatRange = new RangeModel(basePoint.getDynaRange());
                boolean horiz = basePoint.isDirectHoriz();
                // Each index is one floated line of the data range. A horizontal range takes its
                // lines on the other axis.
                for (int i : dataRange.getRangeRowOrCols(!horiz)) {
                    List<Cell> cells = new ArrayList<>(16);
                    // The line is cut to the floating range's span, so cells outside the area keep
                    // their values.
                    sheet.iteratorRangeCells(horiz ? new RangeModel(i, i, floatRange.getY_start(), floatRange.getY_end())
                            : new RangeModel(floatRange.getX_start(), floatRange.getX_end(), i, i), cells::add);
                    // Both tests are needed. Without anyMatch, a line with no data-domain cells,
                    // or no cells at all, would also count as empty and be cleared.
                    if (cells.stream().anyMatch(Cell::isMdDataDomain)
                            && cells.stream().noneMatch(c -> c.isMdDataDomain() && c.getValue() != null)) {
                        // Every cell of the line is cleared, not only the data cells.
                        cells.forEach(c -> {
                            c.setValue(null);
                            c.removeUserObject("member");
                        });
                    }
                }
            }
        }
    }
}
