package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GETJLENTRY formula (amounts of adjustment entries): where its parameters stand, and whether the current
 * thread is inside such a calculation.
 */
public class GetJLEntryCalculate {

    /**
     * Parameter name -> its place in GETJLENTRY(merge, mergescope, dimensionMem, computetype).
     */
    public static final Map<String, Integer> indexMap;

    static {
        Map<String, Integer> map = new LinkedHashMap<>(4);
        map.put("merge", 0);
        map.put("mergescope", 1);
        map.put("dimensionMem", 2);
        map.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(map);
    }

    private static final ThreadLocal<Boolean> FROM_CALCULATE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Whether a GETJLENTRY calculation runs on this thread.
     */
    public static boolean isFromGetJLEntryCalculate() {
        return FROM_CALCULATE.get();
    }
}
