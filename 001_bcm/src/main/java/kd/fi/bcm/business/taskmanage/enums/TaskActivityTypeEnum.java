package kd.fi.bcm.business.taskmanage.enums;

/**
 * Kind of an activity of a task template (bcm_tasktplactivity.type).
 */
public enum TaskActivityTypeEnum {
    /**
     * This code is matched as text against activity.type when report steps are read.
     */
    Report("1");

    private final String type;

    TaskActivityTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
