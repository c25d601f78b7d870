package kd.fi.bcm.common.enums;

/**
 * The member entity that stores each preset dimension of a model, by dimension number.
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree"),
    MULTIGAAP("MultiGAAP", "bcm_multigaapmembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    DATASORT("DataSort", "bcm_datasortmembertree"),
    /**
     * Every user-defined dimension keeps its members in one entity.
     */
    EXTENDS("", "bcm_userdefinedmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * A number that is no preset dimension is a user-defined one.
     */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e != EXTENDS && e.number.equals(number)) {
                return e.entityNum;
            }
        }
        return EXTENDS.entityNum;
    }

    /**
     * The user-defined entity gives null, since it holds several dimensions.
     */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            if (e != EXTENDS && e.entityNum.equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    /**
     * Whether the entity holds a dimension that consolidation merges along: process, audit trail
     * or change type.
     */
    public static boolean isMergeDim(String entityNum) {
        return PROCESS.entityNum.equals(entityNum) || AUDITTRIAL.entityNum.equals(entityNum)
                || CHANGETYPE.entityNum.equals(entityNum);
    }

    /**
     * The dimension number whose lower case is given, e.g. "Entity" for "entity"; null when none.
     */
    public static String getNumberByLowercaseNumber(String lowercaseNumber) {
        for (DimEntityNumEnum dim : values()) {
            if (!dim.number.isEmpty() && dim.number.equalsIgnoreCase(lowercaseNumber)) {
                return dim.number;
            }
        }
        return null;
    }
}
