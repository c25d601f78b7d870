package kd.fi.bcm.common.enums.chkcheck;

/**
 * Result of one check formula in a check report (bcm_chkreport.chkresulttype, stored as text).
 */
public enum ChkResultTypeEnum {
    PASS(1),
    UNPASS(2),
    FORCEPASS(3);

    /**
     * The result type is stored as text, so write String.valueOf(index), for example "3" for
     * FORCEPASS.
     */
    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
