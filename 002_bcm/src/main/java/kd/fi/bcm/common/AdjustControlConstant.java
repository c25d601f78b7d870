package kd.fi.bcm.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The controls of the adjustment pages whose display the style controller sets, by page index
 * (AdjustSrcPageControlEnum): control key -> control type. Type 1 is an editing control that data
 * permission restricts; type 2 stays usable for everyone (viewing, closing).
 */
public class AdjustControlConstant {

    /**
     * Maps of controls by page index. Each stored map is unmodifiable, and so is the empty
     * default.
     */
    private static final Map<Integer, Map<String, Integer>> BTN_CONTROLS = new HashMap<>(4);
    private static final Map<Integer, Map<String, Integer>> TEXT_CONTROLS = new HashMap<>(4);

    static {
        Map<String, Integer> commonUseReport = new HashMap<>(8);
        commonUseReport.put("bar_save", 1);
        commonUseReport.put("bar_submit", 1);
        commonUseReport.put("bar_delete", 1);
        commonUseReport.put("bar_refresh", 2);
        commonUseReport.put("bar_close", 2);
        // Page index 3 of AdjustSrcPageControlEnum; the other pages have no button controls here.
        BTN_CONTROLS.put(3, Collections.unmodifiableMap(commonUseReport));
    }

    private AdjustControlConstant() {
    }

    public static Map<String, Integer> getBtnControls(int pageIndex) {
        // A page without an entry gets an empty map, never null.
        return BTN_CONTROLS.getOrDefault(pageIndex, Collections.emptyMap());
    }

    public static Map<String, Integer> getTextControls(int pageIndex) {
        return TEXT_CONTROLS.getOrDefault(pageIndex, Collections.emptyMap());
    }
}
