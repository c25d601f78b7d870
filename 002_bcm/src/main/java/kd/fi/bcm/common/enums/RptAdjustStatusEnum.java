package kd.fi.bcm.common.enums;

/**
 * Bill status of an adjustment (its "status").
 */
public enum RptAdjustStatusEnum {
    /**
     * Letters "A" to "E" in declared order. The getter is status(), not getStatus().
     */
    TEMPSAVE("A"),
    SAVE("B"),
    COMMIT("C"),
    AUDIT("D"),
    BACK("E");

    private final String status;

    RptAdjustStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
