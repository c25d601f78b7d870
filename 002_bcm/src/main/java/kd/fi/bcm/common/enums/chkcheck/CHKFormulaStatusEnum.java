package kd.fi.bcm.common.enums.chkcheck;

/**
 * Status of a check formula setting (bcm_chkformulasetting.status).
 */
public enum CHKFormulaStatusEnum {
    /**
     * Only the enabled status is declared; it matches a status stored as the text "1".
     */
    enable("1");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
