package kd.fi.bcm.common.enums.dimension;

/**
 * System variable members of the MyCompany dimension.
 */
public enum SystemVarsEnum {
    RELATE_ENTITY("RelateEntity");

    /**
     * The member number as stored, case included, for example "RelateEntity".
     */
    private final String number;

    SystemVarsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
