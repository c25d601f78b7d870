package kd.fi.bcm.common.enums;

/**
 * The preset dimensions of a model by number.
 */
public enum DimTypesEnum {
    ENTITY("Entity"),
    ACCOUNT("Account"),
    SCENARIO("Scenario"),
    YEAR("Year"),
    PERIOD("Period"),
    CURRENCY("Currency"),
    PROCESS("Process"),
    INTERCOMPANY("InternalCompany"),
    AUDITTRIAL("AuditTrail"),
    CHANGETYPE("ChangeType"),
    MULTIGAAP("MultiGAAP"),
    MYCOMPANY("MyCompany");

    private final String number;

    DimTypesEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
