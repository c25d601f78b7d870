package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a user task and of each of its steps (bcm_usertask / bcm_usertaskinfo.status).
 */
public enum TaskStatusEnum {
    /**
     * These codes are stored as text; one can be passed as the status of queryUserTaskReportAct.
     */
    READY("1"),
    PROCESSING("2");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
