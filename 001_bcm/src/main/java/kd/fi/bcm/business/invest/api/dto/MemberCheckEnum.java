package kd.fi.bcm.business.invest.api.dto;

/**
 * Member checks of an API request field: the dimension whose member the field holds (by id), which
 * the current user must be allowed to write.
 */
public enum MemberCheckEnum {
    /**
     * The string is passed to getDimensionIdByNum, so it must equal the model's dimension number
     * exactly.
     */
    ENTITY_HAVE_WRITE_PERM("Entity"),
    SCENARIO_HAVE_WRITE_PERM("Scenario"),
    YEAR_HAVE_WRITE_PERM("Year"),
    PERIOD_HAVE_WRITE_PERM("Period");

    private final String dimNumber;

    MemberCheckEnum(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
