/*
 * Maps intercompany report statuses to the one-letter codes stored in reportstatus.
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * Status of an intercompany report (bcm_intrreportentity.reportstatus).
 */
public enum IntrReportStatusEnum {

    EDITING("A"),
    COMPLETE("B"),
    REPORTED("C"),
    REJECTED("D");

    public final String value;

    IntrReportStatusEnum(String value) {
        this.value = value;
    }
}
