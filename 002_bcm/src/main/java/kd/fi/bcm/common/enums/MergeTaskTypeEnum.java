package kd.fi.bcm.common.enums;

/**
 * Kind of task a merge progress record stands for (tasktype of bcm_mergeprogressentity).
 */
public enum MergeTaskTypeEnum {
    /**
     * Codes are text starting at "1", not ordinals.
     */
    OneKeyMerge("1"),
    CheckUp("2");

    private final String code;

    MergeTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
