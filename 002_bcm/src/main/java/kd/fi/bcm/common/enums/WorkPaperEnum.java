package kd.fi.bcm.common.enums;

/**
 * Kinds of work paper.
 */
public enum WorkPaperEnum {

    /** The complete work paper: every built-in column from the entity's report to the consolidated amount. */
    COMPLATE("complate");

    /**
     * Only this number makes WorkPaperTypeEnum.getList return columns; any other number gives an
     * empty list.
     */
    private final String number;

    WorkPaperEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
