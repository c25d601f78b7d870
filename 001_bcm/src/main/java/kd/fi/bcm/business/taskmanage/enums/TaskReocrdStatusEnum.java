/*
 * Names the three codes a task record's status field holds; getValue gives the stored text used in
 * queries.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a task record (bcm_taskrecord.status).
 */
public enum TaskReocrdStatusEnum {
    RUNNING("1"),
    SUSPEND("2"),
    COMPLETE("3");

    private final String value;

    TaskReocrdStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
