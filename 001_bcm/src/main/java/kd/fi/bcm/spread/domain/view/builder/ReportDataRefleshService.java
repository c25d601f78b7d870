package kd.fi.bcm.spread.domain.view.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reads the data cells of a report's spread from the cube.
 */
public class ReportDataRefleshService {

    /**
     * Sets each data cell of the spread to the cube's amount under its dimension filter
     * (CellDimFilterUtil; its own members when it has none), where the suppliers fix the
     * dimensions the cell's own members leave open: the report's organisation, year, period and
     * scenario.
     */
    @SuppressWarnings("unchecked")
    public void reflesh(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
                        IRelaMembSupplier<String, String> periodSupplier) {
        // The supplied members are computed once and shared by every sheet.
        Map<String, String> supplied = suppliedMembers(orgSupplier, periodSupplier);
        for (Sheet sheet : sm.getBook().getSheets()) {
            sheet.iteratorCells(cell -> {
                if (!cell.isMdDataDomain()) {
                    return;
                }
                // A fresh map per cell keeps one cell's filter out of the next cell.
                Map<String, String> filters = new LinkedHashMap<>(16);
                Object cellFilter = cell.getUserObject(CellDimFilterUtil.DIM_FILTER);
                if (cellFilter instanceof Map) {
                    filters.putAll((Map<String, String>) cellFilter);
                }
                Map<String, String> own = new LinkedHashMap<>(8);
                for (IDimMember member : cell.getNotNullMemberUserObject()) {
                    // Members without a number are skipped so they do not blank their dimension.
                    if (member.getNumber() != null) {
                        own.put(member.getDimension().getNumber(), member.getNumber());
                    }
                }
                // Later puts win. The cell filter is overridden by the suppliers, and both are
                // overridden by the cell's own members. For example, a filter with A, a supplier
                // with B and an own member C query C.
                filters.putAll(supplied);
                filters.putAll(own);
                cell.setValue(queryAmount(cube, filters));
            });
        }
    }

    /**
     * The members the suppliers fix: dimension number -> member number, the organisation's
     * supplier first.
     */
    public static Map<String, String> suppliedMembers(IRelaMembSupplier<String, String> orgSupplier,
                                                      IRelaMembSupplier<String, String> periodSupplier) {
        Map<String, String> supplied = new LinkedHashMap<>(8);
        for (DimTypesEnum dim : DimTypesEnum.values()) {
            String memb = orgSupplier.getRelaMemb(dim.getNumber());
            // The period supplier is asked only when the org supplier gives null for the
            // dimension.
            memb = memb == null ? periodSupplier.getRelaMemb(dim.getNumber()) : memb;
            if (memb != null) {
                supplied.put(dim.getNumber(), memb);
            }
        }
        return supplied;
    }

    /**
     * The cube's amount under the filters (dimension number -> member number), summed over the
     * dimensions they leave open; null when the cube holds nothing there.
     */
    public static Object queryAmount(String cube, Map<String, String> filters) {
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        filters.forEach(sql::addFilter);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // Only the first row's first column is read, which is the money measure.
        return rs.next() ? rs.getRow().get(0) : null;
    }
}
