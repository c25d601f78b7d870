package kd.fi.bcm.business.bizrule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What rule scripts may name as the share type of an equity working paper built-in.
 */
public class ScriptBuiltinInvokeHelper {

    /**
     * Share type code -> what it reads: the relation codes D (direct holding), A (equivalent
     * holding by addition), M (equivalent holding by multiplication), SLU (same-level joint
     * holding), DLU (cross-level joint holding) and the custom share ratios UD1 ... UD20.
     */
    public static final Map<String, String> OWNER_TYPE_MAP;

    static {
        // Insertion order is kept: D, A, M, SLU, DLU, then UD1 to UD20, 25 entries in all.
        Map<String, String> types = new LinkedHashMap<>(32);
        types.put("D", "Direct holding");
        types.put("A", "Equivalent holding (addition)");
        types.put("M", "Equivalent holding (multiplication)");
        types.put("SLU", "Same-level joint holding");
        types.put("DLU", "Cross-level joint holding");
        // 1 to 20 inclusive gives UD1 ... UD20.
        for (int i = 1; i <= 20; i++) {
            types.put("UD" + i, "Custom share ratio " + i);
        }
        // Read-only: a put on the map throws UnsupportedOperationException.
        OWNER_TYPE_MAP = Collections.unmodifiableMap(types);
    }

    private ScriptBuiltinInvokeHelper() {
    }
}
