package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process numbers grouped for check-ups. All lists and the map are unmodifiable.
 */
public class ParamConstant {

    /**
     * Processes of the entity-currency report: the input report, its adjustments and their total.
     */
    public static final List<String> ERptProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt"));

    /**
     * Processes of the reporting-currency report: the converted report, its adjustments and their
     * total.
     */
    public static final List<String> RptProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));

    /**
     * An entity-currency check that also yields the parent-currency data covers both report groups.
     */
    public static final List<String> MergeEcProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt", "IRpt", "RAdj", "Rpt"));

    /**
     * A parent-currency check covers the reporting-currency report and the consolidation processes
     * (adjustments, eliminations and their total).
     */
    public static final List<String> MergePcProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt", "ADJ", "EJE", "CSTE"));

    /**
     * Every process a merge check-up looks at.
     */
    public static final List<String> MergeProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt", "IRpt", "RAdj", "Rpt", "ADJ", "EJE", "CSTE"));

    /**
     * Total processes that carry an organization-level check-up status (template 0).
     */
    public static final List<String> MERGE_STATUS_PROCESS = Collections.unmodifiableList(Arrays.asList("ERpt", "Rpt", "CSTE"));

    /**
     * Processes whose check-up status shows in the report list (per template).
     */
    public static final List<String> REPORT_LIST_STATUS_PROCESS = Collections.unmodifiableList(Arrays.asList("ERpt", "Rpt"));

    /**
     * Child process -> the total process its status rolls up to.
     */
    public static final Map<String, String> CHILD_PROCESS_2_PARENT;

    static {
        // Capacity 8 holds the six entries without resizing.
        Map<String, String> child2Parent = new HashMap<>(8);
        // Every child maps to a total in MERGE_STATUS_PROCESS: ERpt, Rpt or CSTE.
        child2Parent.put("EIRpt", "ERpt");
        child2Parent.put("ERAdj", "ERpt");
        child2Parent.put("IRpt", "Rpt");
        child2Parent.put("RAdj", "Rpt");
        child2Parent.put("ADJ", "CSTE");
        child2Parent.put("EJE", "CSTE");
        // A total process has no entry, so get returns null for ERpt, Rpt and CSTE.
        CHILD_PROCESS_2_PARENT = Collections.unmodifiableMap(child2Parent);
    }

    /**
     * Compare codes of a rule's extension data condition ("field@@code@@value"): "3" keeps the
     * rows whose field is like the value, "4" drops them.
     */
    public enum MethodEnum {
        LIKE("3"),
        NOT_LIKE("4");

        private final String code;

        MethodEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
