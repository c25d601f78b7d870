package kd.fi.bcm.common.bizrule;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of business rules.
 */
public class BizRuleConstant {

    /**
     * Logic type of a rule logic -> number of the form that edits it: "cal" the calculation
     * logic, "copy" the copy logic.
     */
    public static final Map<String, String> LOGIC_FORM_MAP = new HashMap<>(4);

    static {
        // Two entries fit within capacity 4, so the map never resizes. An unknown logic type gets
        // null from get.
        LOGIC_FORM_MAP.put("cal", "bcm_bizrulelogicalcal");
        LOGIC_FORM_MAP.put("copy", "bcm_bizrulelogicalcopy");
    }

    private BizRuleConstant() {
    }
}
