package kd.fi.bcm.common.enums;

/**
 * Catalogs of business rules. Normal: the common rules, run for every process.
 */
public enum BizRuleCatalogEnum {
    /**
     * The stored catalog number, which here equals the constant's name.
     */
    Normal("Normal");

    private final String number;

    BizRuleCatalogEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
