package kd.fi.bcm.common.enums.dimension;

import java.util.Locale;

/**
 * The system dimensions every model has, with the member entity (tree model) that holds their
 * members and their sign: the field that holds their member in data rows (the number in lower
 * case).
 */
public enum SysDimensionEnum {

    Entity("Entity", "bcm_entitymembertree"),

    Account("Account", "bcm_accountmembertree"),

    Scenario("Scenario", "bcm_scenemembertree"),

    Year("Year", "bcm_fymembertree"),

    Period("Period", "bcm_periodmembertree"),

    Currency("Currency", "bcm_currencymembertree"),

    Process("Process", "bcm_processmembertree"),

    AuditTrail("AuditTrail", "bcm_audittrialmembertree"),

    InternalCompany("InternalCompany", "bcm_icmembertree"),

    ChangeType("ChangeType", "bcm_changetypemembertree");

    private final String number;

    private final String memberTreemodel;

    private final String sign;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
        this.sign = number.toLowerCase(Locale.ENGLISH);
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getSign() {
        return sign;
    }

    /**
     * null when no system dimension has the number.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dim : values()) {
            if (dim.number.equals(number)) {
                return dim;
            }
        }
        return null;
    }
}
