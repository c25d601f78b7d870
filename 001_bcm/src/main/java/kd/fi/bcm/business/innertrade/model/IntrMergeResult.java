/*
 * Carries either a successful merge's table or a failure message. The private constructor and its
 * two factories pair success with a table and failure with a message, leaving the other null.
 */
package kd.fi.bcm.business.innertrade.model;

/**
 * The outcome of an intercompany merge: the merged table, or the message of the failure.
 */
public class IntrMergeResult {

    private final boolean success;
    private final String message;
    private final IntrTable table;

    private IntrMergeResult(boolean success, String message, IntrTable table) {
        this.success = success;
        this.message = message;
        this.table = table;
    }

    public static IntrMergeResult success(IntrTable table) {
        return new IntrMergeResult(true, null, table);
    }

    /**
     * A failed result's table is null, so callers check isSuccess before getTable.
     */
    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public IntrTable getTable() {
        return table;
    }
}
