package kd.fi.bcm.common.enums;

/**
 * The preset dimensions of a model by number and short number.
 */
public enum DimTypesEnum {
    /**
     * Numbers match DimEntityNumEnum's, but DataSort and user-defined dimensions have no entry
     * here.
     */
    ENTITY("Entity", "E", "组织"),
    ACCOUNT("Account", "A", "科目"),
    SCENARIO("Scenario", "S", "情景"),
    /**
     * Short numbers can be longer than one letter, e.g. "FY", "BP", "AT".
     */
    YEAR("Year", "FY", "财年"),
    PERIOD("Period", "P", "期间"),
    /**
     * The display name here is "币别", while DimEntityNumEnum names the same dimension "币种".
     */
    CURRENCY("Currency", "C", "币别"),
    PROCESS("Process", "BP", "过程"),
    INTERCOMPANY("InternalCompany", "I", "往来组织"),
    AUDITTRIAL("AuditTrail", "AT", "审计线索"),
    CHANGETYPE("ChangeType", "CT", "变动类型"),
    MULTIGAAP("MultiGAAP", "MG", "准则"),
    MYCOMPANY("MyCompany", "MC", "本方组织");

    private final String number;

    /**
     * The short number a formula names the dimension by, e.g. "FY.CurrentYear".
     */
    private final String shortNumber;

    /** The dimension's display name, as messages name it. */
    private final String name;

    DimTypesEnum(String number, String shortNumber, String name) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getNumber() {
        return number;
    }
}
