package kd.fi.bcm.common.enums.dimension;

import java.util.Locale;

/**
 * The system dimensions every model has, with the member entity (tree model) that holds their
 * members and their sign: the field that holds their member in data rows (the number in lower
 * case).
 */
public enum SysDimensionEnum {

    Entity("Entity", "bcm_entitymembertree", "E"),

    Account("Account", "bcm_accountmembertree", "A"),

    Scenario("Scenario", "bcm_scenemembertree", "S"),

    /**
     * The short number is FY, not Y, while the sign is still "year".
     */
    Year("Year", "bcm_fymembertree", "FY"),

    Period("Period", "bcm_periodmembertree", "P"),

    Currency("Currency", "bcm_currencymembertree", "C"),

    Process("Process", "bcm_processmembertree", "BP"),

    AuditTrail("AuditTrail", "bcm_audittrialmembertree", "AT"),

    InternalCompany("InternalCompany", "bcm_icmembertree", "IC"),

    ChangeType("ChangeType", "bcm_changetypemembertree", "CT"),

    DataType("DataType", "bcm_datatypemembertree", "DT");

    private final String number;

    private final String memberTreemodel;

    private final String sign;

    private final String shortnumber;

    SysDimensionEnum(String number, String memberTreemodel, String shortnumber) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
        this.shortnumber = shortnumber;
        // Locale.ENGLISH keeps the lower-casing from changing with the default locale; a Turkish
        // locale would give a dotless i in "internalcompany".
        this.sign = number.toLowerCase(Locale.ENGLISH);
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getSign() {
        return sign;
    }

    /**
     * The system dimension whose number in lower case (its sign) is the given text; null when none.
     */
    public static SysDimensionEnum getEnumByLowerCaseNumber(String lowerCaseNumber) {
        for (SysDimensionEnum dim : values()) {
            // Matches lower case exactly: "Entity" finds nothing here, so use getEnumByNumber for
            // the mixed-case number.
            if (dim.sign.equals(lowerCaseNumber)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * The member entity of the system dimension with the number; a number of no system dimension
     * (a user-defined dimension) has its members in bcm_userdefinedmembertree.
     */
    public static String getMemberTreemodelByNumber(String number) {
        SysDimensionEnum dim = getEnumByNumber(number);
        // Any unknown number, null included, falls back to the user-defined member tree.
        return dim == null ? "bcm_userdefinedmembertree" : dim.memberTreemodel;
    }

    /**
     * null when no system dimension has the number.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dim : values()) {
            // The match is case-sensitive: "entity" finds nothing, and null matches no dimension.
            if (dim.number.equals(number)) {
                return dim;
            }
        }
        return null;
    }
}
