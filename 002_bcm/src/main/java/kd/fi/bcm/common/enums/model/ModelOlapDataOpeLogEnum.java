package kd.fi.bcm.common.enums.model;

/**
 * How a push of a model's cube data into a database table was started, as kept in the operation
 * type of its log (bcm_olapdata_opelog).
 */
public enum ModelOlapDataOpeLogEnum {
    /** Run by a plan (scheduled task). */
    OPE_TASK("2");

    /**
     * The text code "2" is stored as the log's operation type; compare it with equals.
     */
    private final String code;

    ModelOlapDataOpeLogEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
