package kd.fi.bcm.spread.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The dimension filter of each data cell of a spread.
 */
public class CellDimFilterUtil {

    /** User object of a data cell: its dimension numbers with the member number each is set to. */
    public static final String DIM_FILTER = "dimfilter";

    private CellDimFilterUtil() {
    }

    /**
     * Gives each data cell of the spread its dimension filter: the view-point and page members of
     * the spread's filter, where set, overridden by the cell's own members.
     */
    public static void cellDimFilterBuild(SpreadManager sm) {
        // The spread's filter is read once and then copied for each cell.
        Map<String, String> sheetFilter = getFilterDim2MembNums(sm);
        for (Sheet sheet : sm.getBook().getSheets()) {
            sheet.iteratorCells(cell -> {
                if (cell.isMdDataDomain()) {
                    // Each cell gets its own copy, so its members do not leak into other cells.
                    Map<String, String> cellFilter = new LinkedHashMap<>(sheetFilter);
                    for (IDimMember member : cell.getNotNullMemberUserObject()) {
                        // A cell member replaces the filter's member of the same dimension. A null
                        // member number keeps the filter's member.
                        putIfSet(cellFilter, member.getDimension().getNumber(), member.getNumber());
                    }
                    // Only data-domain cells get a filter; other cells are left as they are.
                    cell.setUserObject(DIM_FILTER, cellFilter);
                }
            });
        }
    }

    /**
     * The members the spread's filter sets: dimension number -> member number, the view-point
     * members, then the page members over them.
     */
    public static Map<String, String> getFilterDim2MembNums(SpreadManager sm) {
        Map<String, String> dim2Membs = new LinkedHashMap<>(16);
        FilterView filter = sm.getFilter();
        // Without a filter the map is empty, and cells get only their own members.
        if (filter != null) {
            filter.getViewFilterDim2MembNums().forEach((dim, memb) -> putIfSet(dim2Membs, dim, memb));
            // Page members come after view-point members, so the page wins for a dimension set in
            // both.
            filter.getPageFilterDim2MembNums().forEach((dim, memb) -> putIfSet(dim2Membs, dim, memb));
        }
        return dim2Membs;
    }

    private static void putIfSet(Map<String, String> filter, String dim, String memb) {
        // Null members are skipped, so they never erase a member set earlier.
        if (memb != null) {
            filter.put(dim, memb);
        }
    }
}
