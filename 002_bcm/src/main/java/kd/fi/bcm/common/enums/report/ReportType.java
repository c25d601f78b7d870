package kd.fi.bcm.common.enums.report;

/**
 * Kinds of compiled report, by the index stored in a report record's reporttype.
 */
public enum ReportType {
    /**
     * A consolidation elimination (CSTE) report; formulas do not take values from it.
     */
    CSTE("2");

    /**
     * A String, so compare it with equals, not by reference.
     */
    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
