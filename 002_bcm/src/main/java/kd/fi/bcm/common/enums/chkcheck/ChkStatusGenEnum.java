package kd.fi.bcm.common.enums.chkcheck;

/**
 * How a check status row was generated (bcm_status.isnewgenerate): NEW rows come from the current
 * check-up; any other value marks rows of the old, mapping-based version.
 */
public enum ChkStatusGenEnum {
    /**
     * Only NEW is declared; old-version rows are found by a value other than "1", not by another
     * constant.
     */
    NEW("1");

    private final String generateType;

    ChkStatusGenEnum(String generateType) {
        this.generateType = generateType;
    }

    public String getGenerateType() {
        return generateType;
    }
}
