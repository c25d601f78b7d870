package kd.fi.bcm.formplugin.report.export;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;

/**
 * Moves the merged ranges of a spreadjs sheet to the rows (columns) that floating inserted or
 * deleted.
 */
public class FixRangeAdjustService {

    private final List<AutoFloatLogicImpl.FloatArea> floatAreas;

    /** The floating ranges in sheet order. */
    public FixRangeAdjustService(List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        this.floatAreas = floatAreas;
    }

    /**
     * Moves the sheet's "spans" (a JSONArray of {"row","rowCount","col","colCount"}, or null) in
     * place as each floating range moves rows (columns, for a range floating into columns; see
     * FloatArea.moveRange); a span whose rows were all dropped goes. Ranges already floated
     * (hasFloat) are not rearranged and move nothing.
     */
    public void doAdjust(Object spansObj) {
        // Null, or spans in any other form, leave the sheet untouched.
        if (!(spansObj instanceof JSONArray)) {
            return;
        }
        JSONArray spans = (JSONArray) spansObj;
        // from the bottom up, so the ranges above keep their indexes
        for (int i = floatAreas.size() - 1; i >= 0; i--) {
            AutoFloatLogicImpl.FloatArea area = floatAreas.get(i);
            if (area.isHasFloat()) {
                continue;
            }
            // For a range that floats into columns, only the span's col and colCount move; its
            // rows stay.
            String firstKey = area.isCol() ? "col" : "row";
            String countKey = area.isCol() ? "colCount" : "rowCount";
            Iterator<Object> it = spans.iterator();
            while (it.hasNext()) {
                JSONObject span = (JSONObject) it.next();
                int first = span.getIntValue(firstKey);
                // A span's last row is first + count - 1. For example, row 5 with rowCount 3
                // covers rows 5..7.
                int[] moved = area.moveRange(first, first + span.getIntValue(countKey) - 1);
                if (moved[1] < moved[0]) {
                    // Going through the iterator lets a span whose rows were all dropped be
                    // removed during the pass.
                    it.remove();
                } else {
                    span.put(firstKey, moved[0]);
                    // The count is recomputed from the moved bounds, so a span covering the whole
                    // range stretches or shrinks with it.
                    span.put(countKey, moved[1] - moved[0] + 1);
                }
            }
        }
    }
}
