package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Floats a report's floating areas without a form view (CTMOTService): each range that floats
 * into rows gets one row per member combination holding data (at least one row), growing or
 * shrinking to that, and the rows of the sheet below move with it. The ranges handled are left in
 * the thread cache "floatarea" as AutoFloatLogicImpl.FloatArea, in sheet order, for printing the
 * sheet's JSON.
 */
public class AutoFloatWithoutViewHandle {

    private static final String FLOAT_AREA = "floatarea";
    private static final String FLOAT_TYPE = "floattype";

    private final SpreadManager sm;
    private final TemplateModel templateModel;
    private Long modelId;
    private IRelaMembSupplier<String, String> relaMembSupplier;
    private IRelaMembSupplier<String, String> periodSupplier;

    public AutoFloatWithoutViewHandle(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /** The supplier of the report's organisation (Entity). */
    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    /** The supplier of the report's year, period and scenario. */
    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        this.periodSupplier = periodSupplier;
    }

    /**
     * Records for this thread whether the sheet floats into columns (horizontally).
     */
    public static void cacheFloatType(boolean directHoriz) {
        ThreadCache.put(FLOAT_TYPE, directHoriz);
    }

    /**
     * Floats the sheet's ranges that float into rows with the members holding data under the
     * spread's filter, the suppliers' members and the organisation. A sheet recorded as floating
     * into columns keeps its layout, as only rows are floated.
     */
    public void autoFloat(boolean withView, String orgNum) {
        // Cleared first, so an early return, or a sheet with nothing floated, leaves no areas from
        // an earlier call on this thread.
        ThreadCache.remove(FLOAT_AREA);
        // A missing entry counts as floating into rows.
        if (Boolean.TRUE.equals(ThreadCache.get(FLOAT_TYPE))) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        Map<PositionInfo, List<BasePointInfo>> basePoints = new LinkedHashMap<>(4);
        // the ranges to float: their area and floating-area key, in sheet order
        List<Pair<PositionInfo, String>> floats = new ArrayList<>(4);
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Keeps the full list, including base points floating into columns. moveAreas moves
            // all of them, and it is put back after the float.
            basePoints.put(posInfo, new ArrayList<>(posInfo.getBasePoints()));
            // base points floating into columns are left out of the float
            posInfo.getBasePoints().removeIf(BasePointInfo::isDirectHoriz);
            for (BasePointInfo basePoint : posInfo.getBasePoints()) {
                if (posInfo.getFloatArea2DataArea().containsKey(basePoint.getOriginalDynaRange())
                        && basePoint.getBasePointInnerLineInfo().stream().anyMatch(l -> l.isFloated())) {
                    floats.add(Pair.onePair(posInfo, basePoint.getOriginalDynaRange()));
                }
            }
        }
        // Top-down order. The bottom-up loops below rely on it, so growing or trimming one range
        // never shifts a range above it.
        floats.sort(Comparator.comparingInt(f -> range(f).getY_start()));
        // These are the ranges before any growing. The cached FloatAreas take their start and end
        // from them, in the template's rows.
        List<RangeModel> originals = floats.stream().map(AutoFloatWithoutViewHandle::range).collect(Collectors.toList());
        String modelNum = MemberReader.findModelNumberById(modelId);
        long orgId = MemberReader.findEntityMemberByNum(modelNum, orgNum).getId();
        ReportRowDataQueryParam param = queryParam();
        // For each range, the rows filled in the last pass.
        int[] filled = new int[floats.size()];
        boolean full;
        do {
            // Each cell's member object before the pass. filledRows compares against it by
            // reference, and CTMOTService sets a new list on every cell it fills.
            Map<Cell, Object> before = new IdentityHashMap<>(64);
            floats.forEach(f -> sheet.iteratorRangeCells(range(f), c -> before.put(c, c.getUserObject("member"))));
            CTMOTService.autoFloat(modelNum, modelId, withView, orgId, orgNum, sm, templateModel, param);
            full = false;
            // from the bottom up, so growing a range keeps the ranges above
            for (int i = floats.size() - 1; i >= 0; i--) {
                RangeModel range = range(floats.get(i));
                filled[i] = filledRows(sheet, range, before);
                // A full range may have more combinations than rows, so it is doubled and every
                // range is filled again. For example, 5 combinations in 2 rows: the range grows to
                // 4 rows, then 8, then 5 are filled and the loop stops.
                if (filled[i] == range.getRowSize()) {
                    // CTMOTService fills no more rows than the range has: twice the rows, then again
                    sheet.insertRangeRows(0, sheet.getMaxColumnCount(), range.getY_end() + 1, range.getRowSize());
                    // This updates the data ranges, so the next call to range(f) sees the grown
                    // range. Ranges above it are left as they are.
                    moveAreas(basePoints, new AutoFloatLogicImpl.FloatArea(false, range.getY_start(), range.getY_end(), 2 * range.getRowSize()));
                    full = true;
                }
            }
        } while (full);
        // Puts back the base points floating into columns, which were left out of the float.
        basePoints.forEach((posInfo, all) -> {
            posInfo.getBasePoints().clear();
            posInfo.getBasePoints().addAll(all);
        });
        // each range keeps its filled rows, at least one
        List<AutoFloatLogicImpl.FloatArea> floatAreas = new ArrayList<>(4);
        // Bottom-up, so deleting a lower range's rows does not shift the rows of a range still to
        // be trimmed.
        for (int i = floats.size() - 1; i >= 0; i--) {
            RangeModel range = range(floats.get(i));
            // A range with no data keeps one row.
            int size = Math.max(filled[i], 1);
            // Continuing the example, an 8-row range with 5 filled rows loses the 3 rows from
            // start + 5.
            deleteRows(sheet, range.getY_start() + size, range.getRowSize() - size);
            moveAreas(basePoints, new AutoFloatLogicImpl.FloatArea(false, range.getY_start(), range.getY_end(), size));
            // add(0) keeps sheet order although the loop runs bottom-up. Each area pairs the
            // template's start and end with its final size.
            floatAreas.add(0, new AutoFloatLogicImpl.FloatArea(false, originals.get(i).getY_start(), originals.get(i).getY_end(), size));
        }
        if (!floatAreas.isEmpty()) {
            ThreadCache.put(FLOAT_AREA, floatAreas);
        }
    }

    /** The current data range of a floating area. */
    private static RangeModel range(Pair<PositionInfo, String> floatArea) {
        return floatArea.p1.getFloatArea2DataArea().get(floatArea.p2);
    }

    /** The rows of the range in which a cell got other members than it had before. */
    private static int filledRows(Sheet sheet, RangeModel range, Map<Cell, Object> before) {
        int filled = 0;
        for (int row = range.getY_start(); row <= range.getY_end(); row++) {
            for (Cell cell : sheet.getRow(row)) {
                // A row counts once, on the first cell in the range whose member object changed.
                // Cells missing from before count as changed if they hold any member.
                if (range.isColInArea(cell.getCol()) && cell.getUserObject("member") != before.get(cell)) {
                    filled++;
                    break;
                }
            }
        }
        return filled;
    }

    /**
     * The members the float is read under: the spread's view-point and page members, the
     * suppliers' members over them.
     */
    private ReportRowDataQueryParam queryParam() {
        Map<String, String> dim2Mems = CellDimFilterUtil.getFilterDim2MembNums(sm);
        // Supplied members override the spread's members of the same dimension.
        dim2Mems.putAll(ReportDataRefleshService.suppliedMembers(relaMembSupplier, periodSupplier));
        ReportRowDataQueryParam param = new ReportRowDataQueryParam();
        param.setDim2Mems(dim2Mems);
        return param;
    }

    /**
     * Deletes count whole rows of the sheet from the row on: the cells below move up and the rows
     * left at the bottom are emptied.
     */
    private static void deleteRows(Sheet sheet, int from, int count) {
        int rowCount = sheet.getMaxRowCount();
        // Every row from 'from' to the bottom shifts up, not just count rows. For example, from 10
        // and count 3 in 20 rows: row 10 takes row 13, and so on to row 16, which takes row 19;
        // rows 17..19 end up empty. A count of 0 changes nothing.
        for (int row = from; count > 0 && row < rowCount; row++) {
            // Cleared before copying, so a cell with no source cell in its column ends up empty.
            for (Cell cell : sheet.getRow(row)) {
                cell.setValue(null);
                cell.setFormula(null);
                cell.setChangeVal(false);
                cell.getUserObject().clear();
            }
            for (Cell source : row + count < rowCount ? sheet.getRow(row + count) : new ArrayList<Cell>(0)) {
                Cell cell = sheet.getCell(row, source.getCol());
                cell.setValue(source.getValue());
                cell.setFormula(source.getFormula());
                cell.setChangeVal(source.isChangeVal());
                cell.getUserObject().putAll(source.getUserObject());
            }
        }
    }

    /**
     * Moves the rows of the areas, their floating data ranges and their base points' ranges as the
     * range floated.
     */
    private static void moveAreas(Map<PositionInfo, List<BasePointInfo>> basePoints, AutoFloatLogicImpl.FloatArea change) {
        // Every position and every base point is moved, including those floating into columns.
        // With the range above any of them, their rows stay where they are.
        basePoints.forEach((posInfo, all) -> {
            posInfo.setAreaRange(move(posInfo.getAreaRange(), change));
            posInfo.getFloatArea2DataArea().forEach((floatArea, dataArea) ->
                    posInfo.putFloatArea(floatArea, move(dataArea.getAreaRangeStr(), change)));
            for (BasePointInfo basePoint : all) {
                basePoint.setDynaRange(move(basePoint.getDynaRange(), change));
            }
        });
    }

    private static String move(String area, AutoFloatLogicImpl.FloatArea change) {
        RangeModel range = new RangeModel(area);
        // Only the rows move; the columns of the area are kept.
        int[] rows = change.moveRange(range.getY_start(), range.getY_end());
        range.setY_start(rows[0]);
        range.setY_end(rows[1]);
        return range.getAreaRangeStr();
    }
}
