package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Table;

/**
 * Helpers of the collect (summary) report calculation.
 */
public class CollectCalculateHelp {

    /**
     * The target dimensions the floating fields of a formula are mapped to (param2BcmDim: field ->
     * source dimension -> target dimension), each once; none without a mapping.
     */
    public static List<String> getBcmDimsByParams(Table<String, String, String> param2BcmDim, Map<String, List<String>> params) {
        List<String> dims = new ArrayList<>(4);
        if (param2BcmDim == null) {
            return dims;
        }
        for (String field : params.keySet()) {
            for (String dim : param2BcmDim.row(field).values()) {
                if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            }
        }
        return dims;
    }
}
