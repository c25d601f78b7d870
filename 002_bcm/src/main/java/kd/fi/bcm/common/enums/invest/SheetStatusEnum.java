package kd.fi.bcm.common.enums.invest;

/**
 * Where an equity working paper comes from (from): generated, stored by hand, or turned into
 * entries by hand.
 */
public enum SheetStatusEnum {
    AUTO("1"),
    STORAGE("2"),
    HAND("3");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    /**
     * The accessor is named status(); it returns the stored code, for example "3" for HAND.
     */
    public String status() {
        return status;
    }
}
