package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Logic of floating areas.
 */
public class FloatLogicImpl {

    /**
     * The base points in sheet order: by the top row of their floating range, then by its left
     * column.
     */
    public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePoints) {
        // Sorts a copy, so the caller's list keeps its order. Ties on the top row go by left
        // column.
        List<BasePointInfo> sorted = new ArrayList<>(basePoints);
        sorted.sort(Comparator.comparingInt((BasePointInfo b) -> new RangeModel(b.getDynaRange()).getY_start())
                .thenComparingInt(b -> new RangeModel(b.getDynaRange()).getX_start()));
        return sorted;
    }
}
