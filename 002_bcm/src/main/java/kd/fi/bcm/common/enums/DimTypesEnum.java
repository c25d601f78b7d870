package kd.fi.bcm.common.enums;

/**
 * The preset dimensions of a model by number and short number.
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    SCENARIO("Scenario", "S"),
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    CURRENCY("Currency", "C"),
    PROCESS("Process", "BP"),
    INTERCOMPANY("InternalCompany", "I"),
    AUDITTRIAL("AuditTrail", "AT"),
    CHANGETYPE("ChangeType", "CT"),
    MULTIGAAP("MultiGAAP", "MG"),
    MYCOMPANY("MyCompany", "MC");

    private final String number;

    /**
     * The short number a formula names the dimension by, e.g. "FY.CurrentYear".
     */
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getNumber() {
        return number;
    }
}
